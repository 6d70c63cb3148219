/*
 * Replacement for the maker's outside sqlbuilder library, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.tianxiao.sqlbuilder.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();
}
