package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Both answers are non-zero: 0 means not answered (Student.validate treats it as missing).
 */
public enum YesOrNoType {
	YES(1, "是"),
	NO(2, "否");

	private int type;
	private String label;

	private static Map<Integer, YesOrNoType> cache = Maps.newHashMap();

	static {
		for (YesOrNoType item : YesOrNoType.values()) {
			cache.put(item.type, item);
		}
	}

	YesOrNoType(int type, String label) {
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
	public static YesOrNoType get(int type) {
		return cache.get(type);
	}

	/**
	 * Takes an Integer, so a null type gives null rather than failing on unboxing.
	 */
	public static String getLableByType(Integer type) {
		YesOrNoType item = cache.get(type);
		return item == null ? null : item.getLabel();
	}

	/**
	 * Returns the first constant, in declaration order, whose label ends with the argument, or
	 * null if none does.
	 */
	public static YesOrNoType getByLable(String label) {
		for (YesOrNoType item : values()) {
			if (item.getLabel().endsWith(label)) {
				return item;
			}
		}
		return null;
	}
}
