/*
 * Holds one enrolment as shown in detail: pay type with its label, real price, remark, the student
 * and school, and the course lines.
 */
package com.ixtavan.wedo.sal.finance.dto;

import java.util.List;

import lombok.Data;

@Data
public class EnrollRecordDetailDto {
    private Long id;
    private int payType;
    private String payTypeStr;
    private Double realPrice;
    private String remark;
    private Long studentId;
    private String studentName;
    private Long schoolId;
    private String schoolName;
    private List<EnrollRecordCourseListDto> courses;
}
