/*
 * Names the kinds of learning subtask with codes 1 to 7 and a display name, plus a lookup by code.
 */
package com.ixtavan.wedo.common.enums;

/**
 * 
 * 学习子任务类型
 *
 */
public enum LearningSubtaskType {
    LISTENING(1, "听力"),
    SPEAKING(2, "口语"),
    READING(3, "阅读"),
    WRITING(4, "写作"),
    ASSIGNMENT(5, "作业"),
    WORDS(6, "词汇"),
    OTHER(7, "其他");
    
    private LearningSubtaskType(int type, String name) {
        this.type = type;
        this.name = name;
    }
    
    private int type;
    private String name;
    
    public int getType() {
        return type;
    }
    public String getName() {
        return name;
    }
    
    /**
     * Scans values() in order and returns the first constant with that code, or null when none
     * matches, for example 0 or 8.
     */
    public static LearningSubtaskType get(int type) {
        for (LearningSubtaskType subtaskType : LearningSubtaskType.values()) {
            if (subtaskType.getType() == type) {
                return subtaskType;
            }
        }
        return null;
    }
}
