/*
 * Lists ways a follow-up was made, each with an integer code and a label. Codes resolve back to
 * constants through a map filled once when the class initializes.
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum FollowType {
    NO_CHOICE(-1,""),
    TELEPHONE(0,"电话跟进"), 
    FACE_TO_FACE(1,"当面沟通"), 
    WECHAT(2,"微信沟通"), 
    QQ(3,"QQ沟通"), 
    OTHERS(4,"其他"), 
    CALL(5,"外呼");

    /**
     * Lookups for codes not listed here return null.
     */
    private static Map<Integer, FollowType> cache = Maps.newHashMap();
    static {
        for (FollowType followType : FollowType.values()) {
            cache.put(followType.type, followType);
        }
    }
    
    private int type;
    private String lable;
    
    private FollowType(int type, String lable) {
        this.type = type;
        this.lable = lable;
    }

    public int getType() {
        return type;
    }

    public String getLable() {
        return lable;
    }
    
    public static FollowType get(int type){
        return cache.get(type);
    }
    
    public static boolean contains(int type){
        return cache.containsKey(type);
    }
    
    /**
     * Same as get, but a null Integer finds no entry and returns null instead of failing on
     * unboxing.
     */
    public static FollowType getByType(Integer type){
        return cache.get(type);
    }
}
