/*
 * Holds one student's lesson count and unconsumed price for a report row, with display, school and
 * contact fields left for the generated setters.
 */
package com.ixtavan.wedo.dal.finance.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString
public class LessonStudentStatReportDetail {
    private Long studentId;
    private int lessonCount;
    private long unconsumPrice;
    private String unconsumPriceStr;
    private long schoolId;
    private String schoolName;
    private String mobile;

    /**
     * Sets only the three figures; unconsumPriceStr, schoolId, schoolName and mobile keep their
     * defaults until set.
     */
    public LessonStudentStatReportDetail(long studentId, int lessonCount, long unconsumPrice) {
        this.studentId = studentId;
        this.lessonCount = lessonCount;
        this.unconsumPrice = unconsumPrice;
    }
}
