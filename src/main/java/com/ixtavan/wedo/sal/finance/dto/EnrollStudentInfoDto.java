package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.dal.student.po.Student;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * The student of a refund, with the name of the student's school.
 */
@Data
public class EnrollStudentInfoDto {
    private Long id;
    private String name;
    private String mobile;
    private String schoolName;

    public static EnrollStudentInfoDto convertToDto(Student source, String schoolName) {
        EnrollStudentInfoDto target = new EnrollStudentInfoDto();
        BeanUtils.copyProperties(source, target);
        target.setSchoolName(schoolName);
        return target;
    }
}
