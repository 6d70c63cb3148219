/*
 * Lists the room states, each with an integer code and a display label. A static map from code to
 * constant lets callers check or resolve a code that was stored elsewhere, where -1 stands for no
 * choice made.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum RoomStatus {
    //@formatter:off
	NOCHOICE(-1, "未选择"),
    NORMAL(0,"正常"),
    DISABLED(1,"禁用"),
    ;
  //@formatter:on
    
    private int status;
    private String label;
    /**
     * The static block below fills this map once. It is declared above that block, so its empty
     * initializer runs first and does not wipe the entries.
     */
    private static Map<Integer, RoomStatus> cache = Maps.newHashMap();
    
    public static boolean contains(Integer status){
      	// Takes a boxed Integer, so null or an unknown code such as 5 gives false.
      	return cache.containsKey(status);
    }
    
    public static RoomStatus getStatus(Integer status){
    	// An unmatched code, for example 2, returns null rather than throwing.
    	return cache.get(status);
    }
    
    static{
    	 RoomStatus[] status = RoomStatus.values();
	        for(RoomStatus rs: status){
	        	cache.put(rs.getStatus(), rs);
	        }
    }

    private RoomStatus(int status, String label) {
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
}
