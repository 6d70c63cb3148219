/*
 * Report row for one student at one school, with contact details, a lesson count and an amount
 * held both as a long and as a string.
 */
package com.ixtavan.wedo.sal.finance.dto;

import lombok.Data;

@Data
public class LessonStudentDetailReportRow {
    private long schoolId;
    private String schoolName;
    private long studentId;
    private String studentName;
    private String mobile;
    private long unconsumPrice;
    private String unconsumPriceStr;
    private int lessonCount;
}
