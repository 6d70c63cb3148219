/*
 * Maps the codes 0 and 1 to two kinds of shown record, each with a message, and looks codes up
 * through a static map.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum ShowInfoType {
	CLUE(0,"线索"),
	STUDENT(1,"学员"),;
	
	private int code;
	private String msg;
	private ShowInfoType(int code,String msg) {
		this.code=code;
		this.msg=msg;
	}
	public int getCode() {
		return code;
	}
	public String getMsg() {
		return msg;
	}
	
	private static Map<Integer ,ShowInfoType> cache=Maps.newHashMap();
	public static ShowInfoType get(int code) {
		return cache.get(code);
	}
	public static boolean contains(int code) {
		return cache.containsKey(code);
	}
	static {
		// Fills the map after all constants exist. Each code is distinct, so no entry overwrites
		// another.
		for (ShowInfoType infoType : ShowInfoType.values()) {
			cache.put(infoType.code, infoType);
		}
	}
	
	/**
	 * Works the same as get, but takes a boxed Integer, so null returns null instead of failing on
	 * unboxing.
	 */
	public static ShowInfoType getByCode(Integer code) {
    	return cache.get(code);
    }
}
