/*
 * Lists data statuses with codes 1 to 7 and labels. The static block creates the map and fills it
 * from values(), and get returns null for codes outside that range.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum DataStatusType {
  CG(1,"出国/外地"),
  LXYXF(2,"老学员学费"),
  //在其他机构读
  QTJGZDU(3,"其他机构在读"),
  CXGJ(4,"长线跟进"),
  ZCGJ(5,"正常跟进"),
  BGJ(6,"不跟进"),
  WX(7,"无效/放弃");

  private int status;
  private String label;
  
  /**
   * Starts null and is assigned in the static block, which runs after all seven constants exist.
   */
  private static Map<Integer,DataStatusType> cache = null;
  
  static {
	cache = Maps.newHashMap();
    for (DataStatusType dataStatusType : DataStatusType.values()) {
      cache.put(dataStatusType.getStatus(), dataStatusType);
    }
  }
  
  DataStatusType(int status, String label) {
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

  public static DataStatusType get(int status) {
    return cache.get(status);
  }
  
  

}
