package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Priority of a to-do; NORMAL is 0, the value an unset request field carries.
 */
public enum PriorityType {
	NORMAL(0, "普通"),
	IMPORTANT(1, "重要"),
	URGENT(2, "紧急");

	private int type;
	private String label;

	private static Map<Integer, PriorityType> cache = Maps.newHashMap();

	static {
		for (PriorityType item : PriorityType.values()) {
			cache.put(item.type, item);
		}
	}

	PriorityType(int type, String label) {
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
	public static PriorityType get(int type) {
		return cache.get(type);
	}
}
