/*
 * Defines staff role types, each with a numeric code, a string key and a Chinese label. All
 * constants are indexed by code in a static map built from values() at class load, so each lookup
 * or membership test is a single map access.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum RoleType {
	SYSTEM(1, "system", "超级管理员"),
	MARKET(2, "market", "市场"),
	TMK(3, "tmk", "TMK"),
	ADVISER(4, "adviser", "课程顾问"),
	ASSISTANT(5, "assistant", "助教"),
	MASTER(6, "master", "校长"),
	SENATE(7, "senate", "教务"),
	TEACHER(8, "teacher", "老师"),
	FINANCE(9, "finance", "财务"),
	OTHER(10, "other", "其它");
	
	private static Map<Integer, RoleType> cache = Maps.newHashMap();
	
	static {
		// Iterating values() keeps the map complete when constants are added. If two constants
		// shared a code, only the later one would remain.
		for(RoleType roleType : RoleType.values()){
			cache.put(roleType.type, roleType);
		}
	}
	
	private int type;
	private String name;
	private String label;
	
	private RoleType(int type,String name, String label) {
		this.type = type;
		this.name=name;
		this.label = label;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Both get and getByType read this map and return null for unknown codes such as 0 or 11.
	 * getByType also accepts a null Integer, which yields null.
	 */
	public static RoleType get(int type) {
		return cache.get(type);
	}
	
	/**
	 * Reports whether the code belongs to some constant, e.g. true for 1 through 10 and false for
	 * 11.
	 */
	public static boolean contains(int type) {
		return cache.containsKey(type);
	}
	public static RoleType getByType(Integer type){
		return cache.get(type);
	}
}
