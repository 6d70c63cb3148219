package com.ixtavan.wedo.sal.dto.clazz;

import java.util.List;

import lombok.Data;

/**
 * One course of a class with the default teacher of each of its sub-types.
 */
@Data
public class ClassCourseListDto {
    private Long id;
    private Long courseId;
    private String courseName;
    private List<CourseSubTypeDto> items;
}
