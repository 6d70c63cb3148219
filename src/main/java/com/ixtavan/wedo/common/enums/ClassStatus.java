/*
 * Lists class scheduling statuses with int codes 0 to 4 and labels, looked up by code through a
 * map.
 */
package com.ixtavan.wedo.common.enums;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

public enum ClassStatus {
	/**
	 * 未排课
	 */
	UN_SCHEDULE(0, "未排课"),
	/**
	 * 待排课
	 */
	READY_SCHEDULE(1, "待排课"),
	/**
	 * 排课中
	 */
	SCHDULEING(2, "排课中"),
	/**
	 * 已完结
	 */
	FINISHED(3,"已结课"),
	/**
	 * 已锁定
	 */
	LOCKED(4,"已锁定");
	private int status;
	private String label;
	/**
	 * Public and assigned in the static block, which puts each of the five constants explicitly;
	 * get returns null for other codes, e.g. 5.
	 */
	public static Map<Integer, ClassStatus> cache = null;
	static {
		cache = Maps.newHashMap();
		cache.put(UN_SCHEDULE.status, UN_SCHEDULE);
		cache.put(READY_SCHEDULE.status, READY_SCHEDULE);
		cache.put(SCHDULEING.status, SCHDULEING);
		cache.put(LOCKED.status, LOCKED);
		cache.put(FINISHED.status, FINISHED);
	}

	ClassStatus(int status, String label) {
		this.status = status;
		this.label = label;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public static ClassStatus get(int status) {
		return cache.get(status);
	}
}
