package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Value of student.status: a TMK clue, a sales (adviser) clue, or a student. Labels are the
 * prefixes that callers join with "有效线索", "公海线索" or "无效线索".
 */
public enum ClueStatus {
	TMK(1, "TMK"),
	CLUE(2, "销售"),
	STUDENT(3, "学员");

	private int status;
	private String label;

	private static Map<Integer, ClueStatus> cache = Maps.newHashMap();

	static {
		for (ClueStatus item : ClueStatus.values()) {
			cache.put(item.status, item);
		}
	}

	ClueStatus(int status, String label) {
		this.status = status;
		this.label = label;
	}

	public int getStatus() {
		return status;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns null for a status that no constant has.
	 */
	public static ClueStatus get(int status) {
		return cache.get(status);
	}

	public static boolean contains(int status) {
		return cache.containsKey(status);
	}
}
