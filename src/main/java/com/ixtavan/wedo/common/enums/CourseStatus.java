/*
 * Two course states, DISABLE with code 0 and INABLE with code 1, each with a label; the code is
 * held in stauts.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum CourseStatus {
	//禁用
	DISABLE(0,"禁用"),
	//启用
	INABLE(1,"启用");
	private int stauts;
	private String label;
	private static Map<Integer, CourseStatus> cache = Maps.newHashMap();
	
	static {
		cache.put(DISABLE.getStauts(), DISABLE);
		cache.put(INABLE.getStauts(), INABLE);
	}
	
	CourseStatus(int status, String label) {
		this.stauts = status;
		this.label =  label;
	}
	public int getStauts() {
		return stauts;
	}
	public void setStauts(int stauts) {
		this.stauts = stauts;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Both constants are put into the map explicitly, so any other code, e.g. 2, returns null.
	 */
	public static CourseStatus get(int type) {
        return cache.get(type);
    }
}
