/*
 * Lists consultation statuses with codes 1 to 6 and labels, and offers lookups by code, by a
 * nullable code for the label, and by label suffix.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum ConsultStatus {

  //未跟进
  NO_FOLLOW(1,"未跟进"),
  //未联系上
  FAILED_CONTACT(2,"未联系上"),
  //已联系
  FOLLOWED(3,"已联系"),
  //预约来访
  SET_APPT(4,"预约来访"),
  //已到访
  VISITED(5,"已到访"),
  //多次到访
  SECOND_SHOW(6,"已多次到访");
  
  private int type;
  private String label;
  
  private static Map<Integer, ConsultStatus> cache = Maps.newHashMap();
  static {
    for (ConsultStatus consultStatus : ConsultStatus.values()) {
      cache.put(consultStatus.getType(), consultStatus);
    }
  }

  ConsultStatus(int type, String label) {
    this.type = type;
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

  /**
   * The containsKey check gives the same result as a plain map get: the constant, or null for
   * codes outside 1 to 6.
   */
  public static ConsultStatus get(int type) {
    if (cache.containsKey(type)) {
      return cache.get(type);
    }
    return null;
  }
  
  public static boolean contains(int type) {
    return cache.containsKey(type);
  }

  public static String getLableByType(Integer type) {
	ConsultStatus consultStatus = cache.get(type);
	return consultStatus == null ? null : consultStatus.getLabel();
  }

  /**
   * Returns the first constant in declaration order whose label ends with the argument: "到访" gives
   * VISITED before SECOND_SHOW, while "访" already matches SET_APPT.
   */
  public static ConsultStatus getByLable(String label) {
	  for (ConsultStatus consultStatus:ConsultStatus.values()) {
		  if (consultStatus.getLabel().endsWith(label)) {
		  	return consultStatus;
		  }
	  }
	  return null;
  }
}
