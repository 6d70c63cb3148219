/*
 * Runtime-retained annotation for methods and types that carries required permission codes, a
 * teacher-access flag and a display name, defaulting to NONEED, false and empty.
 */
package com.ixtavan.wedo.common.annotation;

import com.ixtavan.wedo.common.enums.PermissionCode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AccessControl {
	// 对应权限
	PermissionCode[] permission() default { PermissionCode.NONEED };
	// 是否允许老师访问
	boolean teacherCan() default false;
	// 返回用户显示的方法名
	String display() default "";
	
}
