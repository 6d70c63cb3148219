package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 0 means not chosen, so it maps to no constant.
 */
public enum GenderType {
	MALE(1, "男"),
	FEMALE(2, "女");

	private int type;
	private String label;

	private static Map<Integer, GenderType> cache = Maps.newHashMap();

	static {
		for (GenderType item : GenderType.values()) {
			cache.put(item.type, item);
		}
	}

	GenderType(int type, String label) {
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
	public static GenderType get(int type) {
		return cache.get(type);
	}

	public static boolean contains(int type) {
		return cache.containsKey(type);
	}

	/**
	 * Takes an Integer, so a null type gives null rather than failing on unboxing.
	 */
	public static String getLableByType(Integer type) {
		GenderType item = cache.get(type);
		return item == null ? null : item.getLabel();
	}

	/**
	 * Returns the first constant, in declaration order, whose label ends with the argument, or
	 * null if none does.
	 */
	public static GenderType getByLable(String label) {
		for (GenderType item : values()) {
			if (item.getLabel().endsWith(label)) {
				return item;
			}
		}
		return null;
	}
}
