/*
 * Defines lesson states from -1 (not scheduled) to 3, each with a description, and resolves a
 * status number back to its constant through a cache built at class load.
 */
package com.ixtavan.wedo.common.enums.schedule;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

public enum LessonStatus {
	UN_SCHEDULE(-1, "未排课"),
	UN_START(0, "未开始"),
	FINISHED(1, "已完成"),
	ONGOING(2, "进行中"),
	CONSUMED(3, "已课消");
	private static Map<Integer, LessonStatus> cache = Maps.newHashMap();

	static{
		for(LessonStatus lessonStatus : LessonStatus.values()){
			cache.put(lessonStatus.status, lessonStatus);
		}
	}
	private int status;
	private String desc;
	LessonStatus(int status, String desc){
		this.status = status;
		this.desc = desc;
	}
	public int getStatus() {
		return status;
	}
	public String getDesc() {
		return desc;
	}
	
	/**
	 * Numbers without a constant return null.
	 */
	public static LessonStatus get(int status){
		return cache.get(status);
	}
}
