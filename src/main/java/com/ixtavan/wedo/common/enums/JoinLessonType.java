/*
 * Lists how a student came into a lesson, each with a status code and a label, and maps codes back
 * to constants.
 */
package com.ixtavan.wedo.common.enums;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

public enum JoinLessonType {
    
    UN_JOIN(-1, "未进入"),
    NORMAL(0, "正常"),
    PRE_AUDITION(1, "试听"),
    INSERT(2, "插班"),
    MAKE_UP(3, "补课");
    
    private int status;
    private String label;
    
    private static Map<Integer, JoinLessonType> cache = Maps.newHashMap();
    
    static {
        // Entries are put by hand, not looped from values(), so a new constant must also be added
        // here or get returns null for it.
        cache.put(UN_JOIN.status, UN_JOIN);
        cache.put(NORMAL.status, NORMAL);
        cache.put(PRE_AUDITION.status, PRE_AUDITION);
        cache.put(INSERT.status, INSERT);
        cache.put(MAKE_UP.status, MAKE_UP);
    }
    
    private JoinLessonType(int status, String label){
        this.status = status;
        this.label = label;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Setters change the one shared constant; the map keeps its original key.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public static JoinLessonType get(int status){
        return cache.get(status);
    }
    
}
