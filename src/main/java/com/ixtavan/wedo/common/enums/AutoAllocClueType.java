package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Which round-robin list an auto_alloc_clue row belongs to.
 */
public enum AutoAllocClueType {
	// TMK
	TMK(1),
	// 课程顾问
	Adviser(2);

	private int type;

	private static Map<Integer, AutoAllocClueType> cache = Maps.newHashMap();

	static {
		for (AutoAllocClueType item : AutoAllocClueType.values()) {
			cache.put(item.type, item);
		}
	}

	AutoAllocClueType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns null for a type that no constant has.
	 */
	public static AutoAllocClueType get(int type) {
		return cache.get(type);
	}
}
