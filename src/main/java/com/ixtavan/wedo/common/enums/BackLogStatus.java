/*
 * Done state of a to-do, 0 for not done and 1 for done, with its display label. get looks a stored
 * number up in a map that is filled once when the enum class loads.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum BackLogStatus {
	UNSUCC(0, "未完成"),
	SUCC(1, "已完成");

	private int status;
	private String label;

	private static Map<Integer, BackLogStatus> cache = Maps.newHashMap();

	static {
		for (BackLogStatus item : BackLogStatus.values()) {
			cache.put(item.status, item);
		}
	}

	BackLogStatus(int status, String label) {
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
	public static BackLogStatus get(int status) {
		return cache.get(status);
	}
}
