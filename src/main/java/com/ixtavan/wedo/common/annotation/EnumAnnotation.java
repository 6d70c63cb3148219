/*
 * Runtime-retained annotation for methods and fields naming an enum class and a property name;
 * both are required, having no defaults.
 */
package com.ixtavan.wedo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumAnnotation {

	Class<? extends Enum<?>> enumClass();

	String propName();

}
