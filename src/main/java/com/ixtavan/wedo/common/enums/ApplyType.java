/*
 * Enumerates application kinds, each with an int code, a label and a String.format template for
 * its content. A static map built from values() at class initialization serves get, which returns
 * null for unknown codes.
 */
package com.ixtavan.wedo.common.enums;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

public enum ApplyType {
	  
	  //申请退费
	  AUDIT_REFUND(0,"退费申请","学生：{%s}，{%s}，退费课程：{课程%s，原价：￥%.2f；优惠：%s，直减￥%.2f，实收：￥%.2f；退费金额：￥%.2f}"),
	  //延长跟进
	  DELAY_FOLLOW_TIME(1,"延长跟进时间","延长{%s} {%s}的跟进时长"),
	  
	  ;
	  
	  private static Map<Integer, ApplyType> cache = Maps.newHashMap();
	  private int type;
	  private String label;
	  /**
	   * AUDIT_REFUND's template expects eight arguments, ordered string, string, string, double,
	   * string, double, double, double; DELAY_FOLLOW_TIME's expects two strings.
	   */
	  private String content;
	  
	  static {
	    for (ApplyType applyType : ApplyType.values()) {
	      cache.put(applyType.type, applyType);
	    }
	  }
	  
	  ApplyType(int type,String label,String content){
	    this.type = type;
	    this.label = label;
	    this.content = content;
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

	  public static ApplyType get(int type) {
	    return cache.get(type);
	  }

      public String getContent() {
        return content;
      }

      public void setContent(String content) {
        this.content = content;
      }

}
