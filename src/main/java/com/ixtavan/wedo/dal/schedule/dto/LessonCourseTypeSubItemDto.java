/*
 * Lombok data holder for one course's lesson count, with its level as a number and a string, plus
 * the teacher and duration.
 */
package com.ixtavan.wedo.dal.schedule.dto;

import lombok.Data;

@Data
public class LessonCourseTypeSubItemDto {

    private Long courseId;

    private Integer courseLevel;

    private String courseLevelStr;

    private int lessonCount;

    private Long teacherId;

    private String teacherName;

    private Long lessonDuration;
}
