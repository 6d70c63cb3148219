/*
 * Holds integer codes for course kinds and yes/no flags; codes 1 and 0 are each shared by several
 * constants.
 */
package com.ixtavan.wedo.common.enums.schedule;

public enum CourseTypeEnum {

	COURSE_TYPE_CLASS(1),
	COURSE_TYPE_1v1(2),
	IS_COURSE_TRUE(1),
	IS_COURSE_FALSE(0),
	IS_CLASS_TRUE(1),
	IS_CLASS_FALSE(0);
	
	private Integer code;
	
	public Integer getCode(){
		return code;
	}
	
	CourseTypeEnum(int code){
		this.code = code;
	}
	
	/**
	 * A null type yields false.
	 */
	public static boolean isOneToOne(Integer type){
		return COURSE_TYPE_1v1.code.equals(type);
	}
}
