package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Status of a staff user. NORMAL is 0, which is also the not-deleted is_del value it is
 * compared with on the student table.
 */
public enum UserStatus {
	NORMAL(0, "正常"),
	DISABLED(1, "禁用"),
	DELETED(2, "已删除");

	private int status;
	private String label;

	private static Map<Integer, UserStatus> cache = Maps.newHashMap();

	static {
		for (UserStatus item : UserStatus.values()) {
			cache.put(item.status, item);
		}
	}

	UserStatus(int status, String label) {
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
	public static UserStatus fromStatus(int status) {
		return cache.get(status);
	}
}
