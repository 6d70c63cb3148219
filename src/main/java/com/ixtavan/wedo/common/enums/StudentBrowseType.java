/*
 * Defines three student listing categories, coded 0 to 2, each with a label. A static map indexes
 * them by code, so a requested type can be checked with contains and resolved with get.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum StudentBrowseType {
	//@formatter:off
	STUDYING(0,"在读学员"),PAST(1,"往期学员"),FROZEN(2,"冻结学员");
	//@formatter:on
	private int type;

	private String lable;

	private static Map<Integer, StudentBrowseType> cache = Maps.newHashMap();
	
	static {
	    // The map field sits above this block, so its initializer runs first and the entries added
	    // here stay in place.
	    StudentBrowseType[] validTypes = StudentBrowseType.values();
        for (StudentBrowseType validType : validTypes) {
            cache.put(validType.getType(), validType);
        }
	}

    StudentBrowseType(int type, String lable) {
        this.type = type;
        this.lable = lable;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLable() {
        return lable;
    }

    /**
     * An unknown type, such as 3, yields null.
     */
    public static StudentBrowseType get(int type) {
        return cache.get(type);
    }

    public static boolean contains(int type) {
        return cache.containsKey(type);
    }

    /**
     * The boxed form of get: a null argument returns null instead of failing while unboxing.
     */
    public static StudentBrowseType getByType(Integer type) {
        return cache.get(type);
    }

}
