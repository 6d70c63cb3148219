package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Course and class type, as EnrollCourse.courseType notes: 一对一 is 1, class courses from 2.
 */
public enum CourseType {
	ONEvOne(1, "一对一"),
	ONEvN(2, "小班课"),
	ONEvG(3, "大班课");

	private int type;
	private String label;

	private static Map<Integer, CourseType> cache = Maps.newHashMap();

	static {
		for (CourseType item : CourseType.values()) {
			cache.put(item.type, item);
		}
	}

	CourseType(int type, String label) {
		this.type = type;
		this.label = label;
	}

	public int getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns null for a type that no constant has.
	 */
	public static CourseType get(int type) {
		return cache.get(type);
	}
}
