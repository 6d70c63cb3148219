/*
 * Groups course teacher entries under one sub-type id and name.
 */
package com.ixtavan.wedo.sal.schedule.dto;

import java.util.List;

import lombok.Data;

@Data
public class CourseTeacherDetailDto {
    private long subTypeId;
    private String subTypeName;
    private List<CourseTeacherDto> teachers;
}
