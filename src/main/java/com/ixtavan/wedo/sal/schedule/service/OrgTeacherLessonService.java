/*
 * Declares teacher-lesson reports per organization and date range, as summary stats or paged
 * details. It also declares a statistic run over a time window that has no organization parameter.
 */
package com.ixtavan.wedo.sal.schedule.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.dal.schedule.dto.LessonTeacherReportStatResult;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonTeacherReportDetailResult;

import java.util.Date;

public interface OrgTeacherLessonService {

  LessonTeacherReportStatResult getTeacherLessonStat(String orgNumber, Date start, Date end);

  LessonTeacherReportDetailResult getTeacherLessonDetail(String orgNumber, Date start, Date end, PageDto page);

  void techerLessonStatistic(Date startTime, Date endTime);
}
