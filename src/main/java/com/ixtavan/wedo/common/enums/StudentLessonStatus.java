/*
 * Enumerates a student's lesson states, coded 0 to 2, each with a label. Codes resolve through a
 * map that the static block builds once from values().
 */
package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum StudentLessonStatus {
    //@formatter:off
    UN_LOCK(0, "未锁定"),
    LOCK(1, "锁定"),
    CONSUM(2, "已课消");
    //@formatter:on


    private int status;

    private String label;

    private static Map<Integer, StudentLessonStatus> cache = Maps.newHashMap();

    static {
        for (StudentLessonStatus studentLessonStatus : StudentLessonStatus.values()) {
            // Keys the map on the private field directly. The three codes are distinct, so each
            // constant keeps its own entry.
            cache.put(studentLessonStatus.status, studentLessonStatus);
        }
    }

    StudentLessonStatus(int status, String label) {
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

    /**
     * Codes outside 0 to 2 give null.
     */
    public static StudentLessonStatus get(int status) {
        return cache.get(status);
    }

    /**
     * For example, contains(2) is true and contains(-1) is false.
     */
    public static boolean contains(int status) {
        return cache.containsKey(status);
    }

    /**
     * Matches get but accepts a boxed Integer, so null yields null rather than an unboxing
     * exception.
     */
    public static StudentLessonStatus getByStatus(Integer status) {
        return cache.get(status);
    }

}
