/*
 * Lists call states with int codes from -2 to 2 and display labels, indexed by code in a map
 * filled from values() when the class initializes.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum CallState {

	  //待接通
	  WAIT(-2,"待接通"),
	  //已回调
	  CALLED(-1,"已回调"),
	  //呼叫失败 
	  FAILED(0,"呼叫失败"),
	  //呼叫成功 ，正在接通
	  SUCC(1,"呼叫成功"),
	  //呼叫完成
	  COMPLETED(2,"呼叫完成");
	  
	  
	  

	  private int state;
	  private String label;
	  
	  private static Map<Integer, CallState> cache = Maps.newHashMap();
	  static {
	    for (CallState callState : CallState.values()) {
	      cache.put(callState.state, callState);
	    }
	  }

	  CallState(int state, String label) {
	    this.state = state;
	    this.label = label;
	  }

	  public int getState() {
	    return state;
	  }

	  public void setState(int state) {
	    this.state = state;
	  }

	  public String getLabel() {
	    return label;
	  }

	  public void setLabel(String label) {
	    this.label = label;
	  }

	  /**
	   * Returns null for codes outside -2 to 2; contains gives the same answer as a boolean, e.g.
	   * contains(3) is false.
	   */
	  public static CallState get(int state) {
	    return cache.get(state);
	  }
	  
	  public static boolean contains(int state) {
		  return cache.containsKey(state);
	  }
	  
}
