/*
 * Maps course phase codes 0 to 5 to Chinese labels and turns a stored code back into its constant
 * through a static map filled once when the class loads.
 */
package com.ixtavan.wedo.common.enums;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

public enum PhaseType {
	NONE(0, "未选择"),
	BASE(1, "基础"),
	ADVANCE(2, "进阶"),
	SKILL(3, "技巧"),
	LECTURE(4, "讲座"),
	OTHER(5, "其他");
	
	private int type;
	private String label;
	
	private PhaseType(int type, String label) {
		this.type = type;
		this.label = label;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Looks the code up in the cache. get(0) yields NONE, while a code with no entry, such as 6,
	 * yields null.
	 */
	public static PhaseType get(int type) {
		return cache.get(type);
	}
	
	/**
	 * Filled by the static block below, which must come after this declaration because it reads
	 * the field. setType leaves the old key in the map.
	 */
	private static Map<Integer, PhaseType> cache = Maps.newHashMap();
	
	static {
		cache.put(NONE.getType(), NONE);
		cache.put(BASE.getType(), BASE);
		cache.put(ADVANCE.getType(), ADVANCE);
		cache.put(SKILL.getType(), SKILL);
		cache.put(LECTURE.getType(), LECTURE);
		cache.put(OTHER.getType(), OTHER);
	}
}
