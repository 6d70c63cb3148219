package com.ixtavan.wedo.sal.finance.dto;

import lombok.Data;

/**
 * One lesson that a student bought, with its time once it is scheduled.
 */
@Data
public class StudentCourseLessonDto {
    private Long id;
    private int index;
    private String subTypeName;
    private String className;
    private int status;
    private String statusStr;
    private Long startTime;
    private Long endTime;
}
