/*
 * Lists lesson conflict outcomes with numeric codes and notes: -1 for none, 0 for teacher and
 * room, 1 for teacher, 2 for room.
 */
package com.ixtavan.wedo.common.enums.schedule;

import java.util.HashMap;
import java.util.Map;

public enum LessonConflictEnum {
	NO_CONFLICT(-1,"没有冲突"),

	TEACHER_AND_ROOM(0, "老师冲突,教室冲突"),
	TEACHER(1, "老师冲突"),
	ROOM(2, "教室冲突");
	private int code;

	private String note;

	LessonConflictEnum(int code, String note) {
		this.code = code;
		this.note = note;
	}

	public int getCode() {
		return code;
	}

	public String getNote() {
		return note;
	}

	/**
	 * Filled once all constants exist, keyed by code, and read by getSignByCode; an unknown code
	 * gives null.
	 */
	private static Map<Integer, LessonConflictEnum> map = new HashMap<Integer, LessonConflictEnum>();
	static {
		for (LessonConflictEnum sign : values()) {
			map.put(sign.code, sign);
		}
	}

	public LessonConflictEnum getSignByCode(Integer code) {
		return map.get(code);
	}
}
