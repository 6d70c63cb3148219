/*
 * Lombok data holder for a teacher's summed lesson and invalid-lesson counts and total duration.
 */
package com.ixtavan.wedo.dal.schedule.dto;

import lombok.Data;

@Data
public class LessonTeacherSummaryDto {
    private int lessonCount;
    private int invalidLessonCount;
    private long lessonDuration;
    private String lessonDurationStr;
}
