package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * State of an audit record; the numbers follow BizConf.SUCCESS, FAILED and ONGOING.
 */
public enum AuditStatus {
	PASS(0, "已通过"),
	REFUSED(1, "已拒绝"),
	ONGOING(2, "审批中");

	private int status;
	private String label;

	private static Map<Integer, AuditStatus> cache = Maps.newHashMap();

	static {
		for (AuditStatus item : AuditStatus.values()) {
			cache.put(item.status, item);
		}
	}

	AuditStatus(int status, String label) {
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
	public static AuditStatus get(int status) {
		return cache.get(status);
	}
}
