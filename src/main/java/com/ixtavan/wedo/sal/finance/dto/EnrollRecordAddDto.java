package com.ixtavan.wedo.sal.finance.dto;

import java.util.List;

import lombok.Data;

/**
 * An enrolment as the caller sends it: a new one without id, or the edit of one. Amounts are in yuan.
 */
@Data
public class EnrollRecordAddDto {
    private Long id;
    private Long studentId;
    private int payType;
    private Double needPay;
    private Double realPrice;
    private String remark;
    private List<EnrollCourseAddDto> courses;
}
