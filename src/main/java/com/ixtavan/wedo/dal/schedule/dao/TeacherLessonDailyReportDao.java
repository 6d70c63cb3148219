/*
 * Declares data access for TeacherLessonDailyReport rows, adding one report query to the shared
 * CommonDao contract.
 */
package com.ixtavan.wedo.dal.schedule.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.schedule.po.TeacherLessonDailyReport;

import java.util.List;

public interface TeacherLessonDailyReportDao extends CommonDao<TeacherLessonDailyReport> {

    /**
     * Both time bounds are plain strings, not dates.
     */
    List<TeacherLessonDailyReport> getTeacherLessonReport(String teacherName, String startTime, String endTime);
}
