package com.ixtavan.wedo.sal.finance.dto;

import java.util.List;

import lombok.Data;

/**
 * Un-consumed lessons per student, one page, with the page's total.
 */
@Data
public class LessonStudentDetailReport {
    private List<LessonStudentDetailReportRow> rows;
    private LessonStudentSummaryDto summary;
}
