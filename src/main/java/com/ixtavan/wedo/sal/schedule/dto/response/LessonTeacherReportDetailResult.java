/*
 * Holds the teaching-hours detail: one row per lesson of a teacher, plus the summary over those
 * rows.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import com.ixtavan.wedo.dal.schedule.dto.LessonTeacherSummaryDto;

import java.util.List;

import lombok.Data;

@Data
public class LessonTeacherReportDetailResult {
    private List<LessonTeacherDetailReportRow> rows;
    private LessonTeacherSummaryDto summary;
}
