/*
 * Maps integer batch-operation codes to constants that carry a description, and getByCode finds a
 * constant by scanning every value in turn.
 */
package com.ixtavan.wedo.common.enums.schedule;

public enum BatchOperateType {
	del_lesson(11, "删除课程"),
	add_student(21, "添加学员"),
	del_student(22, "删除学员"),
	change_teacher(23, "变更老师"),
	change_classroom(24, "变更教师"),
	change_time(25, "变更时段");
	
	private int code;
	private String desc;
	public int getCode() {
		return code;
	}
	public String getDesc() {
		return desc;
	}
	BatchOperateType(int code, String desc){
		this.code = code;
		this.desc = desc;
	}
	
	/**
	 * Returns the first constant whose code matches, e.g. 23 gives change_teacher; an unknown code
	 * returns null.
	 */
	public static BatchOperateType getByCode(int code){
		for(BatchOperateType type : BatchOperateType.values()){
			if(type.getCode() == code){
				return type;
			}
		}
		return null;
	}
}
