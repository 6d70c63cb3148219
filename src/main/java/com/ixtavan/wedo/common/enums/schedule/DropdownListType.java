/*
 * Maps integer dropdown-list kinds to constants through a static map filled once when the enum
 * loads, and get looks a code up there.
 */
package com.ixtavan.wedo.common.enums.schedule;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

public enum DropdownListType {
	NO_CHOICE(0),
	CLASS(1),
	STUDENT(2),
	TEACHER(3),
	SCHOOL(4),
	ROOM(5);

	private static Map<Integer, DropdownListType> cache = Maps.newHashMap();

	static{
		cache.put(NO_CHOICE.type, NO_CHOICE);
		cache.put(CLASS.type, CLASS);
		cache.put(STUDENT.type, STUDENT);
		cache.put(TEACHER.type, TEACHER);
		cache.put(SCHOOL.type, SCHOOL);
		cache.put(ROOM.type, ROOM);
	}
	private int type;

	DropdownListType(int type){
		this.type = type;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Codes outside 0 to 5 return null; the map is keyed at class load, so a later setType call
	 * does not re-key it.
	 */
	public static DropdownListType get(int type){
		return cache.get(type);
	}
}
