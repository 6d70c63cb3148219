/*
 * Builds a per-teacher, per-course summary from the daily report table by summing lesson counts
 * and valid and invalid hours over the matching days. A non-blank name is matched as a substring
 * through a LIKE pattern, and the day range applies only when both bounds are given; each row is
 * then mapped to a report object with a level label.
 */
package com.ixtavan.wedo.dal.schedule.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.dal.schedule.dao.TeacherLessonDailyReportDao;
import com.ixtavan.wedo.dal.schedule.po.TeacherLessonDailyReport;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class TeacherLessonDailyReportDaoImpl extends JdbcTemplateDaoSupport<TeacherLessonDailyReport> implements
        TeacherLessonDailyReportDao {

    @Override
    public List<TeacherLessonDailyReport> getTeacherLessonReport(String teacherName, String startTime, String endTime) {
        // The always-true "where 1=1" lets every optional filter be appended with a leading "and"
        // whatever filters came before it.
        StringBuffer sql = new StringBuffer(
                "SELECT time,teacher_id,teacher_name,course_id, course_name,course_level, sum(lesson_count) as a, sum(valid_lesson_count) as b,sum(invalid_lesson_count) as c, sum(valid_hour) as d,sum(invalid_hour) as e FROM teacher_lesson_daily_report where 1=1");
        Map<String, Object> params = Maps.newHashMap();
        if (StringUtils.isNotBlank(teacherName)) {
            sql.append(" and teacher_name like :teacherName");
            // Wrapping the name in percent signs matches it anywhere, so "wang" matches any
            // teacher name containing it.
            params.put("teacherName", "%" + teacherName + "%");
        }

        if (startTime != null && endTime != null) {
            // BETWEEN includes both bounds, so reports dated exactly at startTime or endTime are
            // summed.
            sql.append(" and time between :startTime and :endTime");
            params.put("startTime", startTime);
            params.put("endTime", endTime);
        }
        // One output row per teacher and course; the sums a to e are totals across all matching
        // daily rows in that group.
        sql.append(" group by teacher_id, course_id");
        SqlRowSet rs = this.getNamedJdbcTemplate().queryForRowSet(sql.toString(), params);

        List<TeacherLessonDailyReport> result = Lists.newArrayList();
        TeacherLessonDailyReport item = null;

        while (rs.next()) {
            item = new TeacherLessonDailyReport();

            Long teacherId = rs.getLong("teacher_id");
            String name = rs.getString("teacher_name");
            Long courseId = rs.getLong("course_id");
            String courseName = rs.getString("course_name");
            Integer courseLevel = rs.getInt("course_level");
            int lessonCount = rs.getInt("a");
            int validLessonCount = rs.getInt("b");
            int invalidLessonCount = rs.getInt("c");
            long validHour = rs.getLong("d");
            long invalidHour = rs.getLong("e");

            item.setCourseId(courseId);
            item.setCourseLevel(courseLevel);
            // The level label comes from the same numeric level stored on the item.
            item.setCourseLevelStr(PhaseType.get(courseLevel).getLabel());
            item.setCourseName(courseName);
            item.setInvalidContent("");
            item.setInvalidHour(invalidHour);
            item.setInvalidLessonCount(invalidLessonCount);
            item.setLessonCount(lessonCount);
            item.setTeacherId(teacherId);
            item.setTeacherName(name);
            item.setValidHour(validHour);
            item.setValidLessonCount(validLessonCount);

            result.add(item);
        }

        return result;
    }

}
