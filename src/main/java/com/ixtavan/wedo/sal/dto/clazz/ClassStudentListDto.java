/*
 * Holds a roster entry: the student's id and name, contact and study details, and the name of the
 * student's school.
 */
package com.ixtavan.wedo.sal.dto.clazz;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

/**
 * A student on a class roster.
 */
@Data
public class ClassStudentListDto extends IdAndNameDto {
    private String mobile;
    private String gender;
    private String grade;
    private String purposerCountry;
    private String studySchool;
    private String schoolName;
}
