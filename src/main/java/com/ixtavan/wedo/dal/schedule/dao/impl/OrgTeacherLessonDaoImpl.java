/*
 * Reads and deletes teacher-to-lesson assignment rows. Most queries go through the SQL builder
 * inherited from JdbcTemplateDaoSupport; a few are hand-written SQL run on the named-parameter
 * JdbcTemplate. Each method creates its own builder or parameter map, adds filters only for the
 * arguments that are present, and returns entities, id lists, maps or counts, so no state is
 * shared between calls. Lookups over large id collections hand the ids to a batch query template
 * and merge what its callback returns for each subset it is given. Hand-written joins filter on
 * the class lesson table's start or end time, and one report aggregates against the course table.
 */
package com.ixtavan.wedo.dal.schedule.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.util.CollectorUtil;
import com.ixtavan.tianxiao.util.query.BatchQueryCallback;
import com.ixtavan.tianxiao.util.query.BatchQueryTemplate;
import com.ixtavan.tianxiao.util.query.ListBatchQueryTemplate;
import com.ixtavan.tianxiao.util.query.MapBatchQueryTemplate;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.dto.LessonCourseTypeSubItemDto;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class OrgTeacherLessonDaoImpl extends JdbcTemplateDaoSupport<OrgTeacherLesson> implements OrgTeacherLessonDao {

    private static final Logger log = LoggerFactory.getLogger(OrgTeacherLessonDaoImpl.class);

    /**
     * Binds the inherited builder and row mapping to the OrgTeacherLesson entity, so the property
     * names used below ("teacherId", "lessonId", "startTime") are that entity's properties rather
     * than column names.
     */
    public OrgTeacherLessonDaoImpl() {
        super(OrgTeacherLesson.class);
    }

    /**
     * An empty or null id collection adds no filter, so the call returns every row with only the
     * requested properties selected.
     */
    @Override
    public List<OrgTeacherLesson> queryTeacherLessons(Collection<Long> teacherIds, String... queryProps) {
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder(queryProps);
        if (CollectionUtils.isNotEmpty(teacherIds)) {
            builder.in("teacherId", teacherIds);
        }

        return queryList(builder);
    }

    /**
     * Both filters are optional and combined with AND; the name filter matches the text anywhere
     * in the teacher name, so "li" matches names containing it at any position.
     */
    @Override
    public List<OrgTeacherLesson> queryTeacherLessonsByLessonIds(String query, Collection<Long> lessonIds, String... queryProps) {
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder(queryProps);
        if (CollectionUtils.isNotEmpty(lessonIds)) {
            builder.in("lessonId", lessonIds);
        }
        if (StringUtils.isNotBlank(query)) {
            builder.like("teacherName", query, MatchMode.ANYWHERE);
        }
        return queryList(builder);
    }

    /**
     * Returns lessonId to teacherId with one entry per lesson because of the group by; if several
     * rows share a lesson, the map keeps whichever teacherId the database returns for that group.
     * Empty or null input returns an immutable empty map without running a query.
     */
    @Override
    public Map<Long, Long> queryLessonTeacherIdMap(Collection<Long> lessonIds) {
        if (CollectionUtils.isEmpty(lessonIds)) {
            return Collections.<Long, Long>emptyMap();
        }

        return new MapBatchQueryTemplate<Long, Long, Long>().batchQuery(lessonIds, new BatchQueryCallback<Long, Map<Long, Long>>() {
            @Override
            public Map<Long, Long> doQuery(Collection<Long> querySet) {
                SingleSqlBuilder<OrgTeacherLesson> builder = createSqlBuilder();
                builder.select("teacherId");
                builder.select("lessonId");
                builder.in("lessonId", querySet);
                // Grouping by lesson collapses multiple teacher rows per lesson to one row, which
                // matches the single-value map being filled.
                builder.group("lessonId");

                final Map<Long, Long> result = Maps.newHashMap();

                // toSql and collectConditionValue are each called again for the query below, so
                // the logged SQL and parameters are the ones actually executed.
                log.debug("query lessonTeacher id map sql:{}, params:{}", builder.toSql(), builder.collectConditionValue());

                getNamedJdbcTemplate().query(builder.toSql(), builder.collectConditionValue(), new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        result.put(rs.getLong("lessonId"), rs.getLong("teacherId"));
                    }
                });

                return result;
            }
        });
    }

    /**
     * Throws IllegalArgumentException for a null, zero or negative lessonId; otherwise returns the
     * teacherIds of that lesson, possibly empty.
     */
    @Override
    public List<Long> getUserIds(Long lessonId) {
        Preconditions.checkArgument(lessonId != null && lessonId > 0, "lessonId is illegal");
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder();
        builder.select("teacherId");
        builder.eq("lessonId", lessonId);
        return queryForList(builder, Long.class);
    }

    /**
     * Throws IllegalArgumentException on null or empty input, so callers must check emptiness
     * first if they want an empty result.
     */
    @Override
    public List<Long> getUserIdsByLessonIds(Collection<Long> lessonIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(lessonIds), "lessonIds is empty");
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder();
        builder.select("teacherId");
        builder.in("lessonId", lessonIds);
        return queryForList(builder, Long.class);
    }

    /**
     * Selects only lessonId, so the list holds the lesson ids assigned to the teacher.
     */
    @Override
    public List<Long> queryTeacherLessons(Long teacherId) {
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder("lessonId");
        builder.eq("teacherId", teacherId);
        return queryForList(builder, Long.class);
    }

    /**
     * True as soon as at least one row links the lesson and the teacher; a duplicate assignment
     * row still yields true.
     */
    @Override
    public boolean isTeacherInLesson(Long lessonId, Long userId) {
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder("lessonId");
        builder.eq("lessonId", lessonId);
        builder.eq("teacherId", userId);

        List<Long> list = queryForList(builder, Long.class);
        if (CollectionUtils.isNotEmpty(list)) {
            return true;
        }

        return false;
    }

    @Override
    public List<OrgTeacherLesson> getByLessonId(Long lessonId) {
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder();
        builder.eq("lessonId", lessonId);

        return queryList(builder);
    }

    /**
     * Keys the result by teacher: each teacherId maps to the lessonIds whose class lesson start
     * time lies in [startTime, endTime). For rows (lesson 5, teacher 9) and (lesson 6, teacher 9)
     * the result is {9: [5, 6]}.
     */
    @Override
    public Map<Long, List<Long>> getTeacherLessonByStartTime(Date startTime, Date endTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("select teacher.lesson_id as lessonId, teacher.teacher_id as teacherId from org_teacher_lesson teacher ");
        sb.append("join org_class_lesson lesson on teacher.lesson_id = lesson.id ");
        sb.append(" and lesson.start_time >=:startTime and lesson.start_time <:endTime");

        Map<String, Object> param = Maps.newHashMap();
        param.put("startTime", startTime);
        param.put("endTime", endTime);

        final Map<Long, List<Long>> result = Maps.newHashMap();
        this.getNamedJdbcTemplate().query(sb.toString(), param, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Long userId = rs.getLong("teacherId");
                Long lessonId = rs.getLong("lessonId");

                // Creates the list the first time a teacher is seen so later rows for that teacher
                // append to it.
                if (!result.containsKey(userId)) {
                    result.put(userId, Lists.<Long>newArrayList());
                }

                result.get(userId).add(lessonId);
            }

        });

        return result;
    }

    /**
     * Keys the result by lesson, the opposite of the start-time variant: each lessonId maps to the
     * teacherIds of lessons whose end time lies in [startTime, endTime). For rows (lesson 5,
     * teacher 9) and (lesson 5, teacher 3) the result is {5: [9, 3]}.
     */
    @Override
    public Map<Long, List<Long>> getTeacherLessonByEndTime(Date startTime, Date endTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("select teacher.lesson_id as lessonId, teacher.teacher_id as teacherId from org_teacher_lesson teacher ");
        sb.append("join org_class_lesson lesson on teacher.lesson_id = lesson.id ");
        sb.append(" and lesson.end_time >=:startTime and lesson.end_time <:endTime");

        Map<String, Object> param = Maps.newHashMap();
        param.put("startTime", startTime);
        param.put("endTime", endTime);

        final Map<Long, List<Long>> result = Maps.newHashMap();
        this.getNamedJdbcTemplate().query(sb.toString(), param, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                Long userId = rs.getLong("teacherId");
                Long lessonId = rs.getLong("lessonId");

                if (!result.containsKey(lessonId)) {
                    result.put(lessonId, Lists.<Long>newArrayList());
                }

                result.get(lessonId).add(userId);
            }

        });

        return result;
    }

    /**
     * Counts the teacher's lessons that lie wholly inside the window: a lesson must start at or
     * after startTime and end strictly before endTime, so one ending exactly at endTime is not
     * counted.
     */
    @Override
    public int countTeacherLessonByMonth(Long teacherUserId, Date startTime, Date endTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(1) from org_teacher_lesson teacher ");
        sb.append("join org_class_lesson lesson on teacher.lesson_id = lesson.id ");
        sb.append(" and lesson.start_time >=:startTime and lesson.end_time <:endTime and teacher.teacher_id = :teacherId");

        Map<String, Object> param = Maps.newHashMap();
        param.put("startTime", startTime);
        param.put("endTime", endTime);
        param.put("teacherId", teacherUserId);

        return this.getNamedJdbcTemplate().queryForObject(sb.toString(), param, Integer.class);
    }

    /**
     * Calling isEmpty on a null collection throws NullPointerException; an empty one logs a
     * warning and returns a new mutable empty map.
     */
    @Override
    public Map<Long, OrgTeacherLesson> getOrgTeacherLessonMapByLessonIds(Collection<Long> lessonIds) {
        if (lessonIds.isEmpty()) {
            log.warn("lesson ids is empty.");
            return Maps.newHashMap();
        }
        BatchQueryTemplate<Long, List<OrgTeacherLesson>> queryTemplate = new ListBatchQueryTemplate<Long, OrgTeacherLesson>();

        List<OrgTeacherLesson> orgTeacherLessons = queryTemplate.batchQuery(lessonIds, new BatchQueryCallback<Long, List<OrgTeacherLesson>>() {

            @Override
            public List<OrgTeacherLesson> doQuery(Collection<Long> querySet) {
                SingleSqlBuilder<OrgTeacherLesson> builder = createSqlBuilder();
                builder.in("lessonId", querySet);
                return queryList(builder);
            }

        });

        // Builds the map keyed by each row's lessonId.
        return CollectorUtil.collectMap(orgTeacherLessons, new Function<OrgTeacherLesson, Long>() {
            @Override
            public Long apply(OrgTeacherLesson arg0) {
                return arg0.getLessonId();
            }
        });

    }

    /**
     * Throws IllegalArgumentException when the collection is null or empty.
     */
    @Override
    public List<OrgTeacherLesson> queryByLessonIds(Collection<Long> classLessonIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(classLessonIds), "参数错误");
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder();
        if (CollectionUtils.isNotEmpty(classLessonIds)) {
            builder.in("lessonId", classLessonIds);
        }
        return queryList(builder);
    }

    /**
     * An empty or null collection is logged and skipped so no delete runs without a lesson filter.
     */
    @Override
    public void delTeacherFromLesson(Collection<Long> lessonIds) {
        if (CollectionUtils.isEmpty(lessonIds)) {
            log.info("lessonIds = {}", lessonIds);
            return;
        }
        Map<String, Object> condition = Maps.newHashMap();
        condition.put("lessonId", lessonIds);
        delByCondition(condition);

    }

    /**
     * teacherIds is required and must not be empty; each null filter among class, course and
     * sub-type is omitted, so passing all three as null returns every lesson of those teachers.
     */
    @Override
    public List<OrgTeacherLesson> queryLessonByParams(Long classId, Long courseId, Long subTypeId, Collection<Long> teacherIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(teacherIds), "老师ID集合为空");
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder();

        if (classId != null) {
            builder.eq("classId", classId);
        }

        if (courseId != null) {
            builder.eq("courseId", courseId);
        }

        if (subTypeId != null) {
            builder.eq("subTypeId", subTypeId);
        }
        builder.in("teacherId", teacherIds);
        return queryList(builder);
    }

    /**
     * Results are ordered by start time ascending, earliest first.
     */
    @Override
    public List<OrgTeacherLesson> queryTeacherLessonByTime(Long teacherId, Date startTime, Date endTime) {
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder();
        builder.eq("teacherId", teacherId);
        builder.between("startTime", startTime, endTime);
        builder.asc("startTime");

        return queryList(builder);
    }

    /**
     * Counts distinct classes the teacher has lessons in; a null result from the query is turned
     * into 0.
     */
    @Override
    public int queryClassCountByTeacher(Long teacherId) {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(distinct class_id) from org_teacher_lesson where teacher_id =:teacherId");

        Map<String, Object> param = Maps.newHashMap();
        param.put("teacherId", teacherId);

        Integer count = this.getNamedJdbcTemplate().queryForObject(sb.toString(), param, Integer.class);
        return count == null ? NumberUtils.INTEGER_ZERO : count;
    }

    /**
     * Paged counterpart of queryTotalLessons: both apply the same start-time range, so the total
     * from that method matches the rows paged here.
     */
    @Override
    public List<OrgTeacherLesson> queryLessonsByTime(Date startTime, Date endTime, PageDto pageDto) {
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder();
        builder.between("startTime", startTime, endTime);
        builder.setPage(pageDto);
        return queryList(builder);
    }

    @Override
    public int queryTotalLessons(Date startTime, Date endTime) {
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder();
        builder.between("startTime", startTime, endTime);
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * A lesson counts as unfinished when its end time is at or after the current moment, which
     * includes lessons in progress and lessons not yet started.
     */
    @Override
    public int queryTeacherUnfinishedLessonCount(Long teacherId) {
        SingleSqlBuilder<OrgTeacherLesson> builder = this.createSqlBuilder();
        builder.eq("teacherId", teacherId);
        builder.ge("endTime", new Date());
        builder.count("id");

        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * Aggregates lessons into one row per teacher and sub-type, giving the lesson count and the
     * summed length in seconds computed by MySQL's TIMESTAMPDIFF. For two lessons of 2700 and 3600
     * seconds the row has c = 2 and s = 6300. The course level is read from the joined course
     * table.
     */
    @Override
    public List<LessonCourseTypeSubItemDto> getTeacherLessonStat(String teacherName,
                                                                 Date startTime, Date endTime) {
        StringBuffer sql = new StringBuffer(
                "select ot.teacher_id,ot.teacher_name,ot.course_id,count(ot.id) as c, sum(TIMESTAMPDIFF(SECOND,ot.start_time,ot.end_time)) as s,wc.course_level from org_teacher_lesson ot,course wc where ot.course_id=wc.id");
        Map<String, Object> params = Maps.newHashMap();
        if (StringUtils.isNotBlank(teacherName)) {
            sql.append(" and ot.teacher_name=:teacherName");
            params.put("teacherName", teacherName);
        }

        // Both dates are needed for the range; they are cut to day precision, and BETWEEN includes
        // both ends.
        if (startTime != null && endTime != null) {
            String start = BaseUtils.getFormatTime(startTime, "yyyy-MM-dd");
            String end = BaseUtils.getFormatTime(endTime, "yyyy-MM-dd");
            sql.append(" and ot.start_time between '").append(start).append("' and '").append(end).append("'");
        }
        sql.append(" group by ot.teacher_id,ot.sub_type_id");
        SqlRowSet rs = this.getNamedJdbcTemplate().queryForRowSet(sql.toString(), params);

        List<LessonCourseTypeSubItemDto> result = Lists.newArrayList();
        LessonCourseTypeSubItemDto item = null;

        while (rs.next()) {
            item = new LessonCourseTypeSubItemDto();

            Long teacherId = rs.getLong("teacher_id");
            String name = rs.getString("teacher_name");
            Long courseId = rs.getLong("course_id");
            Integer courseLevel = rs.getInt("course_level");
            int lessonCount = rs.getInt("c");
            long duration = rs.getLong("s");

            item.setLessonCount(lessonCount);
            item.setLessonDuration(duration);
            item.setTeacherId(teacherId);
            item.setTeacherName(name);
            item.setCourseId(courseId);
            item.setCourseLevel(courseLevel);
            // The level label is looked up from the numeric course level just set on the item.
            item.setCourseLevelStr(PhaseType.get(item.getCourseLevel()).getLabel());

            result.add(item);
        }

        return result;
    }

    /**
     * Optional filters: a name fragment matched anywhere, a start-time range applied only when
     * both dates are given, and paging only when pageDto is non-null. Newest lessons come first.
     */
    @Override
    public List<OrgTeacherLesson> getTeacherLessonDetail(String teacherName, Date startTime,
                                                         Date endTime, PageDto pageDto) {
        SingleSqlBuilder<OrgTeacherLesson> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(teacherName)) {
            builder.like("teacherName", teacherName, MatchMode.ANYWHERE);
        }

        if (startTime != null && endTime != null) {
            builder.between("startTime", startTime, endTime);
        }

        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        builder.desc("startTime");
        return queryList(builder);
    }

    /**
     * Selects the teacher's lessons by end time rather than start time, with optional paging.
     */
    @Override
    public List<OrgTeacherLesson> getTeacherLessonReport(long teacherId, Date startTime, Date endTime, PageDto pageDto) {
        SingleSqlBuilder<OrgTeacherLesson> builder = createSqlBuilder();
        builder.eq("teacherId", teacherId);
        builder.between("endTime", startTime, endTime);
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        return queryList(builder);
    }

    /**
     * Returns the teacher's first lesson starting at or after now, limited to one row so
     * uniqueResult gets a single match; no order by start time applies beyond that.
     */
    @Override
    public OrgTeacherLesson getLastestLesson(Long teacherId, Date now) {
        SingleSqlBuilder<OrgTeacherLesson> builder = createSqlBuilder();
        builder.eq("teacherId", teacherId);
        builder.ge("startTime", now);
        builder.asc("start_time");
        builder.setMaxSize(NumberUtils.INTEGER_ONE);

        return uniqueResult(builder);
    }

}
