package com.ixtavan.wedo.sal.finance.dto;

import java.util.List;

import lombok.Data;

/**
 * Un-consumed lessons per school, with their total.
 */
@Data
public class LessonStudentStatReport {
    private List<LessonStudentStatReportRow> rows;
    private LessonStudentSummaryDto summary;
}
