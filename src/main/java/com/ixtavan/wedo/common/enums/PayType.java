package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * ALL is 0: the raw SQL that counts fully paid, class-locked enrolments filters pay_type = 0.
 * FINAL_PAY is a deposit still waiting for its final payment.
 */
public enum PayType {
	ALL(0, "全款"),
	FINAL_PAY(1, "定金");

	private int type;
	private String label;

	private static Map<Integer, PayType> cache = Maps.newHashMap();

	static {
		for (PayType item : PayType.values()) {
			cache.put(item.type, item);
		}
	}

	PayType(int type, String label) {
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
	public static PayType get(int type) {
		return cache.get(type);
	}
}
