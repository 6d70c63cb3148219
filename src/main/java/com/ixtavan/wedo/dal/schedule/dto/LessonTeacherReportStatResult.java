/*
 * Pairs a list of report rows with one summary in a single result.
 */
package com.ixtavan.wedo.dal.schedule.dto;

import java.util.List;

import lombok.Data;

@Data
public class LessonTeacherReportStatResult {
    private List<LessonTeacherReportStatRow> rows;
    private LessonTeacherSummaryDto summary;
}
