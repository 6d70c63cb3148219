/*
 * Lists discount options with an int code, a label and a rate, looked up by code through a map
 * that is filled explicitly for all three constants.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum DiscountType {
  //不优惠
  NONE(0,"不使用优惠",1.0),
  //98折
  _98(1,"98折",0.98),
  //95折
  _95(2,"95折",0.95),
  ;


  private int type;
  private String label;
  /**
   * Stored as a boxed Double: 1.0 for NONE and 0.98 and 0.95 for the other two, e.g. 200.00 × 0.95
   * = 190.00.
   */
  private Double rate;
  
  private static Map<Integer,DiscountType> cache = Maps.newHashMap();
  
  static {
    cache.put(NONE.type, NONE);
    cache.put(_98.type, _98);
    cache.put(_95.type, _95);
  }
  
  DiscountType(int type,String label,Double rate){
    this.type = type;
    this.label = label;
    this.rate = rate;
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

  public Double getRate() {
    return rate;
  }

  public void setRate(Double rate) {
    this.rate = rate;
  }
  
  public static DiscountType get(int type) {
    return cache.get(type);
  }
}
