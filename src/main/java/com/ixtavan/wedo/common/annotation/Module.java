/*
 * Runtime-retained type annotation with a required int value and optional name and description
 * that default to empty strings.
 */
package com.ixtavan.wedo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Module {
	String name() default "";
	String desc() default "";
	int value();
}
