/*
 * Lists channel types with codes 1 to 11 and labels. Codes are not declared in numeric order,
 * which lookups ignore because they go through a map built from values().
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum ChannelType {
	
	  //主动到校
	  ZDDX(1,"主动到校"),
	  //学员推荐
	  XYTJ(2,"学员推荐"),
	  //家长推荐
	  JZTJ(3,"家长推荐"),
      //朋友推荐
	  PYTJ(4,"朋友推荐"),
	  //人员推广
	  RYTG(5,"人员推广"),
	  //广告宣传
	  GGXC(6,"广告宣传"),
	  //渠道推荐
	  QDTJ(7,"渠道推荐"),
	  //网上联系
	  WXLX(8,"网上联系"),
	  //活动沙龙
	  HDSL(11,"活动沙龙"),
	  //学校工艺
	  XXGY(9, "学校工艺"),
	  //机构推送
	  JGTS(10,"机构推送");

	  
	  
	  private static Map<Integer, ChannelType> cache = Maps.newHashMap();
	  private int type;
	  private String label;
	  
	  static {
	    for (ChannelType channelType : ChannelType.values()) {
	      cache.put(channelType.type, channelType);
	    }
	  }

	  ChannelType(int type, String label) {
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

	  public static ChannelType get(int type) {
	    return cache.get(type);
	  }
	  
	  public static boolean  contains(int type) {
		  return cache.containsKey(type);
	  }


	  /**
	   * Same map lookup as get, but takes a boxed Integer; a null type finds nothing and returns
	   * null.
	   */
	  public static ChannelType getByType(Integer type) {
		 return cache.get(type);
	  }

	  public static String getLabelByType(Integer type) {
		  ChannelType channelType = cache.get(type);
		  return channelType == null ? null : channelType.getLabel();
	  }

	  /**
	   * Suffix match in declaration order, so the first hit wins: "推荐" returns XYTJ even though
	   * JZTJ, PYTJ and QDTJ also end with it; a null label throws NullPointerException.
	   */
	  public static ChannelType getByLable(String label) {
		  for (ChannelType channelType:ChannelType.values()) {
			  if (channelType.getLabel().endsWith(label)) {
			  	return channelType;
			  }
		  }
		  return null;
	  }
}
