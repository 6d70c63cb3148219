/*
 * Lists the kinds of student record for a class with codes 0 to 4, each carrying a label and a
 * second wording in desc. A map keyed by getType() and filled from values() backs get.
 */
package com.ixtavan.wedo.common.enums;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

/**
进班, 插班, 退班, 补课，退出课节
 *
 */
public enum ClassStudentRecordType {
	//加入班级
	JOIN_CLASS(0,"进班","加入"),
	//插班
	INSERT_CLASS(1,"插班","插入"),
	//退班
	QUIT_CLASS(2,"退班","退出"),
	//补课
	INSERT_LESSON(3,"补课","补课"),

	//退出课节
	QUIT_LESSON(4,"退出课节","退出课节");
	

	  private int type;
	  private String label;
	  /**
	   * desc may differ from label, e.g. QUIT_CLASS has label 退班 and desc 退出, while INSERT_LESSON
	   * uses 补课 for both.
	   */
	  private String desc;
	  
	  private static Map<Integer, ClassStudentRecordType> cache = Maps.newHashMap();
	  static {
	    for (ClassStudentRecordType recordType : ClassStudentRecordType.values()) {
	      cache.put(recordType.getType(), recordType);
	    }
	  }

	  ClassStudentRecordType(int type, String label,String desc) {
	    this.type = type;
	    this.label = label;
	    this.desc = desc;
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

	  /**
	   * Returns null for any code outside 0 to 4.
	   */
	  public static ClassStudentRecordType get(int type) {
		  return cache.get(type);
	  }

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
