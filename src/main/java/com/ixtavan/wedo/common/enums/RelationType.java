package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Who a contact is to the student. 0 means not chosen, so it maps to no constant.
 */
public enum RelationType {
	STUDENT(1, "学生"),
	FATHER(2, "父亲"),
	MOTHER(3, "母亲"),
	OTHER(4, "其他");

	private int type;
	private String label;

	private static Map<Integer, RelationType> cache = Maps.newHashMap();

	static {
		for (RelationType item : RelationType.values()) {
			cache.put(item.type, item);
		}
	}

	RelationType(int type, String label) {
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
	public static RelationType get(int type) {
		return cache.get(type);
	}

	/**
	 * Takes an Integer, so a null type gives null rather than failing on unboxing.
	 */
	public static String getLableByType(Integer type) {
		RelationType item = cache.get(type);
		return item == null ? null : item.getLabel();
	}

	/**
	 * Returns the first constant, in declaration order, whose label ends with the argument, or
	 * null if none does.
	 */
	public static RelationType getByLable(String label) {
		for (RelationType item : values()) {
			if (item.getLabel().endsWith(label)) {
				return item;
			}
		}
		return null;
	}
}
