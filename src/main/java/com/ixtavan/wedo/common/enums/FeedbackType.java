/*
 * Pairs each feedback kind with an integer code and a display name, both fixed at construction and
 * only readable afterward.
 */
package com.ixtavan.wedo.common.enums;

/**
 * 
 * 反馈类型
 * 
 *
 */
public enum FeedbackType {
    OVERALL(0, "整体反馈"),
    
    TASK(1, "学习任务反馈");
    
    private int type;
    private String name;
    
    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
    
    private FeedbackType(int type, String name) {
        this.type = type;
        this.name = name;
    }
}
