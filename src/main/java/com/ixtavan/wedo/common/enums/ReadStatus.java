package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * READ is 1, the value MessageReceiveDaoImpl writes when a message is read.
 */
public enum ReadStatus {
	UNREAD(0, "未读"),
	READ(1, "已读");

	private int status;
	private String label;

	private static Map<Integer, ReadStatus> cache = Maps.newHashMap();

	static {
		for (ReadStatus item : ReadStatus.values()) {
			cache.put(item.status, item);
		}
	}

	ReadStatus(int status, String label) {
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
	public static ReadStatus get(int status) {
		return cache.get(status);
	}
}
