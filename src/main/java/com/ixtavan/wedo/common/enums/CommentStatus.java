package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * UNCOMMENT is 0 because teach-effect comment rows are saved without a status and then counted
 * as not yet commented.
 */
public enum CommentStatus {
	UNCOMMENT(0, "未点评"),
	COMMENT(1, "已点评"),
	DELETED(2, "已删除");

	private int status;
	private String label;

	private static Map<Integer, CommentStatus> cache = Maps.newHashMap();

	static {
		for (CommentStatus item : CommentStatus.values()) {
			cache.put(item.status, item);
		}
	}

	CommentStatus(int status, String label) {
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
	public static CommentStatus get(int status) {
		return cache.get(status);
	}
}
