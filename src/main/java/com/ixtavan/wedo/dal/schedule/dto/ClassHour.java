package com.ixtavan.wedo.dal.schedule.dto;

import lombok.Data;

/**
 * Lessons and minutes a teacher gave, per teacher or per teacher and course.
 */
@Data
public class ClassHour {
    private Long teacherId;
    private Long courseId;
    private int lessonCount;
    private int minutes;
}
