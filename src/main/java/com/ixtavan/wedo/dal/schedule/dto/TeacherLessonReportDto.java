/*
 * Lombok data holder for a teacher's lesson count and duration for one time and sub type.
 */
package com.ixtavan.wedo.dal.schedule.dto;

import lombok.Data;

@Data
public class TeacherLessonReportDto {
    private Long teacherId;
    private String time;
    private long subTypeId;
    private long duration;
    private int lessonCount;
}
