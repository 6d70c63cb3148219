/*
 * Kind of a learning-effect test: past grades, a stage test or an end-of-course test, each with
 * its stored number and display label. get maps a number back through a map built when the class
 * loads.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum TeachEffectType {
	HISTORY(1, "历史成绩"),
	STAGE(2, "阶段测试"),
	FINAL(3, "结课测试");

	private int type;
	private String label;

	private static Map<Integer, TeachEffectType> cache = Maps.newHashMap();

	static {
		for (TeachEffectType item : TeachEffectType.values()) {
			cache.put(item.type, item);
		}
	}

	TeachEffectType(int type, String label) {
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
	public static TeachEffectType get(int type) {
		return cache.get(type);
	}
}
