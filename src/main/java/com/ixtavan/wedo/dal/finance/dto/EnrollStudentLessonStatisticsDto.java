/*
 * Carries one per-enrollment, per-student lesson figure with its status, all set at once through
 * the all-arguments constructor.
 */
package com.ixtavan.wedo.dal.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@AllArgsConstructor
@ToString
public class EnrollStudentLessonStatisticsDto {
    private Long enrollId;

    private Long studentId;

    private Integer status;

    /**
     * 剩余课时，或已上课时
     */
    private Integer ct;

}
