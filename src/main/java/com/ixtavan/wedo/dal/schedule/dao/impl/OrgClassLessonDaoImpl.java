/*
 * Reads, counts and updates lesson rows in org_class_lesson, sometimes joined with the student,
 * teacher and sign tables. Most methods build a query with a SingleSqlBuilder from
 * createSqlBuilder and run it through the inherited queryList, queryForList or queryForObject
 * helpers. The rest write SQL text with named parameters, run it through getNamedJdbcTemplate and
 * map rows by hand in a ResultSetExtractor, RowCallbackHandler or RowMapper. Methods that take
 * large key collections pass them to ListBatchQueryTemplate or MapBatchQueryTemplate, whose
 * callback builds and runs one query per slice. Apart from the logger the class holds no fields,
 * and methods that compare against the current time read the clock when they run.
 */
package com.ixtavan.wedo.dal.schedule.dao.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.consants.DataStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.util.CollectorUtil;
import com.ixtavan.tianxiao.util.query.BatchQueryCallback;
import com.ixtavan.tianxiao.util.query.BatchQueryTemplate;
import com.ixtavan.tianxiao.util.query.ListBatchQueryTemplate;
import com.ixtavan.tianxiao.util.query.MapBatchQueryTemplate;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.common.util.GenericsUtils;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dto.ClassHour;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgLessonConflict;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Data access for the org_class_lesson table. Most collection-taking methods return an empty
 * result before any SQL runs when their key collection is empty. The batch templates call doQuery
 * once per slice of the key collection and merge the results.
 */
@Repository
public class OrgClassLessonDaoImpl extends JdbcTemplateDaoSupport<OrgClassLesson> implements OrgClassLessonDao {

    /**
     * Used only to log SQL text and parameters: at debug level in updateLessonClassRoom and the
     * two attend-count queries, and at info level in batchUpdateLessonNumber.
     */
    private static final Logger log = LoggerFactory.getLogger(OrgClassLessonDaoImpl.class);


    /**
     * Hands OrgClassLesson.class to JdbcTemplateDaoSupport so that the inherited builder and query
     * helpers work on this entity type.
     */
    public OrgClassLessonDaoImpl() {
        super(OrgClassLesson.class);
    }

    /**
     * Returns the non-deleted lessons that match one class, one course and one subtype, earliest
     * start first. All three ids go into eq conditions with no null check, unlike
     * queryLessonsByParams, which skips null arguments.
     */
    @Override
    public List<OrgClassLesson> queryLessons(final Long classId, final Long courseId, final Long subTypeId) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
        builder.eq("classId", classId);
        builder.eq("courseId", courseId);
        builder.eq("subTypeId", subTypeId);
        builder.eq("delStatus", DeleteStatus.NORMAL.getValue());
        builder.asc("startTime");
        return queryList(builder);
    }

    /**
     * Keyset pagination keyed on (start_time, id). A non-null startTime pages forward and takes
     * precedence over endTime. A non-null endTime pages backward. lessonId is the id of the last
     * row already shown, so rows sharing its start_time are split by id and none repeat or drop.
     */
    @Override
    public List<OrgClassLesson> querySignInLessons(Collection<Long> courseIds, Collection<Long> roomIds, Collection<Long> lessonIds, Date startTime, Date endTime, PageDto page, Long lessonId, String... queryProps) {
        StringBuilder sql = new StringBuilder();
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // The delete-status condition is always bound. Each of the three id filters below is added
        // only when its collection is non-empty, so passing an empty collection widens the result
        // instead of emptying it.
        paramMap.put("delStatus", DataStatus.NORMAL.getValue());
        sql.append("select * from org_class_lesson where del_status = :delStatus ");
        if (CollectionUtils.isNotEmpty(courseIds)) {
            sql.append("and course_id in (:courseIds) ");
            paramMap.put("courseIds", courseIds);
        }
        if (CollectionUtils.isNotEmpty(roomIds)) {
            sql.append("and room_id in (:roomIds) ");
            paramMap.put("roomIds", roomIds);
        }
        if (CollectionUtils.isNotEmpty(lessonIds)) {
            sql.append("and id in (:lessonIds) ");
            paramMap.put("lessonIds", lessonIds);
        }
        if (startTime != null) {
            // Forward page: strictly later start, or the same start with a larger id. This matches
            // the ascending order appended below.
            if (lessonId != null) {
                paramMap.put("id", lessonId);
                sql.append("and (start_time > :startTime or (start_time=:startTime and id > :id)) ");
            } else {
                sql.append("and start_time > :startTime ");
            }
            // The ORDER BY is only appended when a time bound is given; without one the row order
            // is whatever the database returns.
            sql.append(" order by start_time asc,id asc ");
            paramMap.put("startTime", startTime);
        } else if (endTime != null) {
            // Backward page: the mirror of the forward case, paired with descending order, so the
            // first row returned is the one just before the cursor.
            if (lessonId != null) {
                paramMap.put("id", lessonId);
                sql.append("and (start_time < :startTime or (start_time=:startTime and id < :id))");
            } else {
                sql.append("and start_time < :startTime ");
            }
            sql.append(" order by start_time desc,id desc ");
            // The end bound is bound under the startTime parameter name because the backward SQL
            // above refers to :startTime.
            paramMap.put("startTime", endTime);
        }
        if (page != null) {
            // pageNum is 1-based, so pageNum 3 with pageSize 20 gives offset 40 and size 20.
            paramMap.put("offset", (page.getPageNum() - 1) * page.getPageSize());
            paramMap.put("size", page.getPageSize());
            // MySQL-style limit takes the row offset first and the row count second.
            sql.append(" limit :offset,:size");
        }
        // Rows are mapped by hand, so only the nine columns read below are set on each lesson.
        // Every other property, such as class or subtype, keeps its default value.
        return getNamedJdbcTemplate().query(sql.toString(), paramMap, new ResultSetExtractor<List<OrgClassLesson>>() {

            @Override
            public List<OrgClassLesson> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<OrgClassLesson> ClassLessons = new ArrayList<OrgClassLesson>();
                while (rs.next()) {
                    OrgClassLesson ClassLesson = new OrgClassLesson();
                    ClassLesson.setCourseId(rs.getLong("course_id"));
                    // The four timestamp columns must not be NULL. getTimestamp returns null for
                    // SQL NULL, and calling getTime on that result throws a NullPointerException.
                    ClassLesson.setCreateTime(new Date(rs.getTimestamp("create_time").getTime()));
                    ClassLesson.setDelStatus(rs.getInt("del_status"));
                    ClassLesson.setEndTime(new Date(rs.getTimestamp("end_time").getTime()));
                    ClassLesson.setId(rs.getLong("id"));
                    ClassLesson.setNumber(rs.getInt("number"));
                    ClassLesson.setRoomId(rs.getLong("room_id"));
                    ClassLesson.setStartTime(new Date(rs.getTimestamp("start_time").getTime()));
                    ClassLesson.setUpdateTime(new Date(rs.getTimestamp("update_time").getTime()));
                    ClassLessons.add(ClassLesson);
                }
                return ClassLessons;
            }
        });
    }

    /**
     * Counts, per course, the lessons with exactly the given delStatus that end at or before date,
     * or all such lessons when date is null. The lessons are loaded through getLessons and tallied
     * in memory. A course with no matching lesson is absent from the map rather than mapped to 0.
     * A null or empty courseIds reaches the empty-map return through getLessons' own early exit.
     */
    @Override
    public Map<Long, Integer> getLessonTimemap(Collection<Long> courseIds, final Date date, final Integer delStatus) {
        // Only courseId is loaded, which is all the count needs.
        List<OrgClassLesson> lessons = getLessons(courseIds, date, delStatus, "courseId");
        if (CollectionUtils.isEmpty(lessons)) {
            return Maps.newHashMap();
        }

        Map<Long, Integer> map = Maps.newHashMap();
        for (OrgClassLesson ClassLesson : lessons) {
            if (!map.containsKey(ClassLesson.getCourseId())) {
                map.put(ClassLesson.getCourseId(), 0);
            }
            // Counts start at 0 on first sight of a course, then add 1 per lesson. For example,
            // three lessons of course 7 give {7=3}.
            map.put(ClassLesson.getCourseId(), map.get(ClassLesson.getCourseId()) + 1);
        }
        return map;
    }

    /**
     * Loads the lessons of the given courses with exactly the given delStatus, and when date is
     * non-null only those ending at or before it. The course ids pass through
     * ListBatchQueryTemplate, so each slice runs its own query and the per-slice lists are merged
     * into one. No ordering is requested, so callers should not rely on row order.
     */
    @Override
    public List<OrgClassLesson> getLessons(Collection<Long> courseIds, final Date date, final Integer delStatus, final String... queryProps) {
        if (CollectionUtils.isEmpty(courseIds)) {
            return Lists.newArrayList();
        }

        BatchQueryTemplate<Long, List<OrgClassLesson>> batchQueryTemplate = new ListBatchQueryTemplate<Long, OrgClassLesson>();
        return batchQueryTemplate.batchQuery(courseIds, new BatchQueryCallback<Long, List<OrgClassLesson>>() {

            @Override
            public List<OrgClassLesson> doQuery(Collection<Long> querySet) {
                SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder(queryProps);
                builder.eq("delStatus", delStatus);
                builder.in("courseId", querySet);
                if (date != null) {
                    builder.le("endTime", date);
                }
                return queryList(builder);
            }
        });
    }

    /**
     * Loads the lessons of the given courses whose start time lies in the half-open range from
     * startTime inclusive to endTime exclusive. Either bound is dropped when null, so two nulls
     * return every lesson of the courses. Unlike the other getLessons overload, this one adds no
     * delete-status condition, so deleted lessons come back too.
     */
    @Override
    public List<OrgClassLesson> getLessons(Collection<Long> courseIds, final Date startTime, final Date endTime, PageDto pageDto) {
        if (CollectionUtils.isEmpty(courseIds)) {
            return Lists.newArrayList();
        }

        BatchQueryTemplate<Long, List<OrgClassLesson>> batchQueryTemplate = new ListBatchQueryTemplate<Long, OrgClassLesson>();
        return batchQueryTemplate.batchQuery(courseIds, new BatchQueryCallback<Long, List<OrgClassLesson>>() {

            @Override
            public List<OrgClassLesson> doQuery(Collection<Long> querySet) {
                SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
                builder.in("courseId", querySet);
                if (startTime != null) {
                    builder.ge("startTime", startTime);
                }
                if (endTime != null) {
                    builder.lt("startTime", endTime);
                }
                return queryList(builder);
            }
        });
    }

    /**
     * Returns the ids of one course's lessons that start at or after the server clock reading
     * taken during the call. Deleted lessons are not excluded, and no ordering is requested.
     */
    @Override
    public List<Long> getLeftLessonIds(Long courseId) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder("id");
        builder.eq("courseId", courseId);
        builder.ge("startTime", new Date());
        return queryForList(builder, Long.class);
    }

    /**
     * Counts enrolment rows in org_student_lesson for one student that join lessons of one course.
     * Neither table's delete status is checked. COUNT always yields exactly one row, so
     * queryForObject returns 0 rather than failing when nothing matches.
     */
    @Override
    public Integer getLessonCountOfStudent(Long courseId, Long studentId) {
        String sql = "select count(ocl.id) from org_class_lesson ocl "
                + "join org_student_lesson osl on osl.lesson_id = ocl.id "
                + "where osl.student_id = :studentId and ocl.course_id = :courseId";
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("courseId", courseId);
        paramMap.put("studentId", studentId);

        return getNamedJdbcTemplate().queryForObject(sql, paramMap, Integer.class);
    }


    /**
     * Returns 0 for a null or empty id collection without touching the database. Otherwise the
     * method returns the value of the inherited update(params, "roomId") helper.
     */
    @Override
    public int updateLessonClassRoom(Collection<Long> lessonIds, Long roomId) {
        if (CollectionUtils.isEmpty(lessonIds)) {
            return 0;
        }
        // A null room id is replaced with 0 before it goes into the parameter map.
        if (roomId == null) {
            roomId = 0L;
        }
        Map<String, Object> params = Maps.newHashMap();
        params.put("roomId", roomId);
        params.put("id", lessonIds);
        String sql = "update org_class_lesson set room_id=:roomId where id in :lessonIds ";
        log.debug("update lesson sql:{} params:{}", sql, params);
        return update(params, "roomId");
    }

    /**
     * Sets each lesson's number in one JDBC batch. Every map in the array must carry an "id" entry
     * and a "number" entry to fill the two named parameters. A null or empty array returns before
     * any logging or SQL, because ArrayUtils.isEmpty covers both cases.
     */
    @Override
    public void batchUpdateLessonNumber(Map<String, ?>[] lessonIdNumberMaps) {
        if (ArrayUtils.isEmpty(lessonIdNumberMaps)) {
            return;
        }
        String sql = "update org_class_lesson set number=:number where  id=:id ";
        log.info("sql:{} batch update params:{}", sql, lessonIdNumberMaps);
        getNamedJdbcTemplate().batchUpdate(sql, lessonIdNumberMaps);
    }

    /**
     * Counts, per course, the lessons whose end time is at or before now. The counting and
     * grouping happen in SQL as count(id) labelled num, grouped by course. delStatus is applied
     * only when it is non-null, so a null value counts deleted lessons as well. A course with no
     * finished lesson has no row and therefore no entry in the map.
     */
    @Override
    public Map<Long, Integer> getFinishLessonCount(Collection<Long> courseIds, final Integer delStatus) {
        if (CollectionUtils.isEmpty(courseIds)) {
            return Maps.newHashMap();
        }
        // Captured once so every batch uses the same cutoff.
        final Date now = new Date();
        return new MapBatchQueryTemplate<Long, Long, Integer>().batchQuery(courseIds, new BatchQueryCallback<Long, Map<Long, Integer>>() {

            @Override
            public Map<Long, Integer> doQuery(Collection<Long> querySet) {
                // The row handler reads the columns labelled courseId and num. The select list
                // built here, with the count and the grouping, must therefore produce exactly
                // those labels.
                SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder("courseId");
                builder.count("id", "num");
                builder.in("courseId", querySet);
                builder.group("courseId");
                if (delStatus != null) {
                    builder.eq("delStatus", delStatus);
                }
                builder.le("endTime", now);
                final Map<Long, Integer> result = Maps.newHashMap();
                // toSql and collectConditionValue come from the same builder, so the parameter map
                // always matches the SQL text produced for this slice.
                getNamedJdbcTemplate().query(builder.toSql(), builder.collectConditionValue(), new RowCallbackHandler() {

                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        result.put(rs.getLong("courseId"), rs.getInt("num"));
                    }
                });
                return result;
            }
        });
    }

    /**
     * Follows the same pattern as the per-course finished count, but is keyed by subtype within
     * one class and one course and has no time condition. A subtype with no lessons is absent from
     * the map. A null or empty subTypeIds returns an empty map before any query runs.
     */
    @Override
    public Map<Long, Integer> getLessonCount(final Long classId, final Long courseId, final Collection<Long> subTypeIds, final Integer delStatus) {
        if (CollectionUtils.isEmpty(subTypeIds)) {
            return Maps.newHashMap();
        }
        return new MapBatchQueryTemplate<Long, Long, Integer>().batchQuery(subTypeIds, new BatchQueryCallback<Long, Map<Long, Integer>>() {

            @Override
            public Map<Long, Integer> doQuery(final Collection<Long> querySet) {
                SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder("subTypeId");
                builder.count("id", "num");
                builder.eq("classId", classId);
                builder.eq("courseId", courseId);
                builder.in("subTypeId", querySet);
                builder.group("subTypeId");
                if (delStatus != null) {
                    builder.eq("delStatus", delStatus);
                }
                final Map<Long, Integer> result = Maps.newHashMap();
                getNamedJdbcTemplate().query(builder.toSql(), builder.collectConditionValue(), new RowCallbackHandler() {

                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        result.put(rs.getLong("subTypeId"), rs.getInt("num"));
                    }
                });
                return result;
            }
        });
    }

    /**
     * Returns every lesson of the listed courses with no delete-status, time or ordering
     * condition. It uses the queryList overload that takes the result class.
     */
    @Override
    public List<OrgClassLesson> getLessonByCourseIds(List<Long> courseIds) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
        builder.in("courseId", courseIds);
        return queryList(builder, OrgClassLesson.class);
    }

    /**
     * Loads lessons by id in batches with delStatus matched exactly, then indexes them by id. Ids
     * that are not found, or whose delete status differs, are absent from the map. The map is
     * keyed by getId(), so any props a caller passes should include id.
     */
    @Override
    public Map<Long, OrgClassLesson> getClassLessonMap(Collection<Long> lessonIds, final Integer delStatus, final String... props) {
        if (CollectionUtils.isEmpty(lessonIds)) {
            return Maps.newHashMap();
        }
        BatchQueryTemplate<Long, List<OrgClassLesson>> batchQueryTemplate = new ListBatchQueryTemplate<Long, OrgClassLesson>();
        List<OrgClassLesson> list = batchQueryTemplate.batchQuery(lessonIds, new BatchQueryCallback<Long, List<OrgClassLesson>>() {

            @Override
            public List<OrgClassLesson> doQuery(final Collection<Long> querySet) {
                SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder(props);
                builder.in("id", querySet);
                builder.eq("delStatus", delStatus);
                return queryList(builder);
            }
        });
        Map<Long, OrgClassLesson> map = Maps.newHashMap();
        for (OrgClassLesson po : list) {
            map.put(po.getId(), po);
        }
        return map;
    }

    /**
     * Runs a single query with no batching. Unlike the id-based overload, which always adds the
     * delStatus condition, this one adds it only when delStatus is non-null.
     */
    @Override
    public Map<Long, OrgClassLesson> getClassLessonMap(final Long courseId, final Integer delStatus, final String... props) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder(props);
        builder.eq("courseId", courseId);
        if (delStatus != null) {
            builder.eq("delStatus", delStatus);
        }
        List<OrgClassLesson> list = queryList(builder);
        Map<Long, OrgClassLesson> map = Maps.newHashMap();
        for (OrgClassLesson po : list) {
            map.put(po.getId(), po);
        }
        return map;
    }

    /**
     * Counts one course's lessons that end at or before the clock reading taken during the call. A
     * null delStatus counts deleted lessons as well.
     */
    @Override
    public Integer getFinishLessonCount(Long courseId, final Integer delStatus) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
        builder.count("id", "num");
        builder.eq("courseId", courseId);
        if (delStatus != null) {
            builder.eq("delStatus", delStatus);
        }
        builder.le("endTime", new Date());
        return queryForObject(builder, Integer.class);
    }

    /**
     * Counts the same rows as the single-course getFinishLessonCount but without the end-time
     * bound, so future lessons are included.
     */
    @Override
    public Integer getLessonCount(Long courseId, final Integer delStatus) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
        builder.count("id", "num");
        builder.eq("courseId", courseId);
        if (delStatus != null) {
            builder.eq("delStatus", delStatus);
        }
        return queryForObject(builder, Integer.class);
    }

    /**
     * Pages through lessons whose end time lies in the range from startTime inclusive to endTime
     * exclusive, latest end first. endTime is required: Preconditions throws
     * IllegalArgumentException when it is null, before any SQL runs. A null startTime drops the
     * lower bound.
     */
    @Override
    public List<OrgClassLesson> querylessonsByEndTime(Date startTime, Date endTime, Integer delStatus, PageDto pageDto) {
        Preconditions.checkArgument(endTime != null, "endTime is null!");
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
        // Keeps out rows whose course id is 0 or negative.
        builder.gt("courseId", 0);
        if (startTime != null) {
            builder.ge("endTime", startTime);
        }
        builder.lt("endTime", endTime);
        builder.desc("endTime");
        if (delStatus != null) {
            builder.eq("delStatus", delStatus);
        }
        builder.setPage(pageDto);
        return queryList(builder);
    }

    /**
     * Counts non-deleted lessons per course. The count can be narrowed to lessons linked to one
     * student, lessons linked to one teacher, and lessons ending at or before endTime. The SQL
     * text is assembled once: the joins first, then a WHERE clause whose conditions refer to the
     * join aliases. For that reason each optional join and its condition are keyed on the same
     * null check. The del_status value 0 is written into the text rather than bound.
     */
    @Override
    public Map<Long, Integer> getCourseLessonCount(Collection<Long> courseIds, Long studentId, Long teacherId, Date endTime) {
        if (CollectionUtils.isEmpty(courseIds)) {
            return Maps.newHashMap();
        }
        final StringBuilder sb = new StringBuilder();
        final Map<String, Object> params = Maps.newHashMap();
        sb.append("select lesson.course_id AS courseId, count(lesson.id) AS num from org_class_lesson lesson ");
        if (studentId != null) {
            // The joins are only added when their filter is given, so unfiltered calls count each
            // lesson once. Otherwise a lesson counts once per matching student or teacher row.
            sb.append("join org_student_lesson student on lesson.id = student.lesson_id ");
            params.put("studentId", studentId);
        }
        if (teacherId != null) {
            sb.append("join org_teacher_lesson teacher on lesson.id = teacher.lesson_id ");
            params.put("teacherId", teacherId);
        }
        // The WHERE clause is placed after any joins. The student and teacher conditions appended
        // next depend on the aliases student and teacher, which only those joins declare.
        sb.append("where lesson.del_status=0 and lesson.course_id in (:courseIds) ");
        if (studentId != null) {
            sb.append("and student.student_id =:studentId ");
        }
        if (teacherId != null) {
            sb.append("and teacher.teacher_id =:teacherId ");
        }
        if (endTime != null) {
            sb.append("and lesson.end_time <=:endTime ");
            params.put("endTime", endTime);
        }
        sb.append("group by lesson.course_id ");

        // The SQL text is built once; each batch overwrites "courseIds" in the shared params map
        // before running it.
        return new MapBatchQueryTemplate<Long, Long, Integer>().batchQuery(courseIds, new BatchQueryCallback<Long, Map<Long, Integer>>() {

            @Override
            public Map<Long, Integer> doQuery(final Collection<Long> querySet) {
                params.put("courseIds", querySet);

                final Map<Long, Integer> result = Maps.newHashMap();
                getNamedJdbcTemplate().query(sb.toString(), params, new RowCallbackHandler() {

                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        // A course with no matching lesson produces no row, so it has no entry in
                        // the returned map.
                        result.put(rs.getLong("courseId"), rs.getInt("num"));
                    }
                });
                return result;
            }
        });
    }

    /**
     * Keeps those lessonIds whose lesson belongs to one of the given courses and ends at or before
     * date. An id that fails either test is dropped. An empty collection on either side returns an
     * empty list without a query. No delete-status condition is applied.
     */
    @Override
    public List<Long> filterLessonListByTime(Collection<Long> courseIds, Collection<Long> lessonIds, Date date) {
        if (CollectionUtils.isEmpty(courseIds)) {
            return Lists.newArrayList();
        }
        if (CollectionUtils.isEmpty(lessonIds)) {
            return Lists.newArrayList();
        }
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder("id");
        builder.in("id", lessonIds);
        builder.in("courseId", courseIds);
        builder.le("endTime", date);
        return queryForList(builder, Long.class);
    }

    /**
     * Keeps the ids of lessons whose end time is at or before the value DateUtil.getStartOfDay
     * returns for the current time. A null or empty input returns an empty list with no query, and
     * deleted lessons are not excluded.
     */
    @Override
    public List<Long> finishLessonId(Collection<Long> lessonIds) {
        if (CollectionUtils.isEmpty(lessonIds)) {
            return Lists.newArrayList();
        }
        SingleSqlBuilder<OrgClassLesson> sb = createSqlBuilder("id");
        sb.in("id", lessonIds);
        sb.le("endTime", DateUtil.getStartOfDay(new Date()));
        return queryForList(sb, Long.class);
    }

    /**
     * Returns the lessons held in one room that start strictly after startTime, or every lesson in
     * the room when startTime is null. roomId must be positive: a null or non-positive id fails
     * the Preconditions check with IllegalArgumentException before any SQL runs.
     */
    @Override
    public List<OrgClassLesson> getLeftRoomIdLessons(Long roomId, Date startTime, String... queryProps) {
        Preconditions.checkArgument(roomId != null && roomId > 0, "roomId is illegal");
        SingleSqlBuilder<OrgClassLesson> sb = createSqlBuilder(queryProps);
        sb.eq("roomId", roomId);
        if (startTime != null) {
            sb.gt("startTime", startTime);
        }
        return queryList(sb);
    }

    /**
     * Returns the id of every lesson row in the table, latest start first, with no filter and no
     * paging. The result therefore grows with the whole table.
     */
    @Override
    public List<Long> getOrgLessonIds() {
        SingleSqlBuilder<OrgClassLesson> sb = createSqlBuilder("id");
        sb.desc("startTime");
        return queryForList(sb, Long.class);
    }

    /**
     * Counts, per course, the enrolment rows in org_student_lesson whose lesson started before
     * now, so a past lesson with 3 enrolled students adds 3. There is no batching and no
     * delete-status filter. The MySQL FIELD ordering lists rows in the order of the given ids, but
     * the rows go into a HashMap, which does not keep that order. The empty-input result is
     * Collections.emptyMap, which cannot be modified; a non-empty input yields a mutable HashMap.
     */
    @Override
    public Map<Long, Integer> getCourseAttendCountMap(Collection<Long> courseIds) {
        if (CollectionUtils.isEmpty(courseIds)) {
            return Collections.emptyMap();
        }

        String sql = "select ocl.course_id as courseId,count(osl.id) as cnt from org_class_lesson ocl "
                + "join org_student_lesson osl on osl.lesson_id = ocl.id "
                + "where ocl.course_id in(:courseIds) and ocl.start_time < :now "
                + "group by ocl.course_id order by field(courseId,:courseIds)";
        final Map<Long, Integer> resultMap = Maps.newHashMap();
        Date now = new Date();
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("courseIds", courseIds);
        paramMap.put("now", now);

        log.debug("sql = {},param = {}", sql, paramMap);

        getNamedJdbcTemplate().query(sql, paramMap, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                long courseId = rs.getLong("courseId");
                int count = rs.getInt("cnt");

                resultMap.put(courseId, count);
            }
        });

        return resultMap;
    }

    /**
     * Mirrors getCourseAttendCountMap but is keyed by student. Each of a student's enrolment rows
     * on a lesson that started before now counts once. Students with no such row are absent from
     * the map, and an empty input returns the unmodifiable Collections.emptyMap.
     */
    @Override
    public Map<Long, Integer> getStudentAttendCountMap(Collection<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyMap();
        }

        String sql = "select osl.student_id as userId, count(osl.id) as cnt from org_class_lesson ocl "
                + "join org_student_lesson osl on osl.lesson_id = ocl.id "
                + "where osl.student_id in(:userIds) and ocl.start_time < :now "
                + "group by osl.student_id order by field(userId,:userIds)";
        final Map<Long, Integer> resultMap = Maps.newHashMap();
        Date now = new Date();
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("userIds", userIds);
        paramMap.put("now", now);

        log.debug("sql = {},param = {}", sql, paramMap);

        getNamedJdbcTemplate().query(sql, paramMap, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                long userId = rs.getLong("userId");
                int count = rs.getInt("cnt");

                resultMap.put(userId, count);
            }
        });

        return resultMap;
    }

    /**
     * Returns distinct ids of lessons that have at least one teacher row, narrowed by teacher ids
     * and by course ids when each is given. With exactly one collection empty, only the other
     * filter applies; with both empty, nothing is queried. A lesson with no teacher row never
     * appears, because the query starts from org_teacher_lesson.
     */
    @Override
    public List<Long> filterLessonList(Collection<Long> courseIds, Collection<Long> teacherIds) {
        if (CollectionUtils.isEmpty(teacherIds) && CollectionUtils.isEmpty(courseIds)) {
            return Lists.newArrayList();
        }
        Map<String, Object> params = Maps.newHashMap();
        StringBuilder sb = new StringBuilder();
        // DISTINCT because a lesson with several teachers yields one joined row per teacher.
        sb.append("select distinct teacher.lesson_id from org_teacher_lesson teacher ");
        sb.append("join org_class_lesson lesson on teacher.lesson_id = lesson.id ");
        // The constant-true condition lets each optional condition below begin with and, whichever
        // of them is present.
        sb.append("where 1=1 ");
        if (CollectionUtils.isNotEmpty(teacherIds)) {
            sb.append("and teacher.teacher_id in (:teacherIds) ");
            params.put("teacherIds", teacherIds);
        }
        if (CollectionUtils.isNotEmpty(courseIds)) {
            sb.append("and lesson.course_id in (:courseIds)");
            params.put("courseIds", courseIds);
        }
        return getNamedJdbcTemplate().queryForList(sb.toString(), params, Long.class);
    }

    /**
     * Returns the ids of lessons that start strictly inside the open range between startTime and
     * endTime and have at least one org_lesson_sign row with status 1. When teacherId is given,
     * the lessons must also be linked to that teacher. Both bounds are required, and a null bound
     * throws IllegalArgumentException. No delete-status condition is applied.
     */
    @Override
    public List<Long> queryFinishedLessonIds(Long teacherId, Date startTime, Date endTime) {
        Preconditions.checkArgument(startTime != null, "startTime is null");
        Preconditions.checkArgument(endTime != null, "endTime is null");
        final List<Long> result = Lists.newArrayList();
        Map<String, Object> params = Maps.newHashMap();
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        StringBuilder sb = new StringBuilder();
        if (teacherId != null) {
            params.put("teacherId", teacherId);
            // DISTINCT because several sign rows of one lesson would otherwise repeat its id.
            sb.append("select distinct lesson.id from org_class_lesson lesson, org_lesson_sign sign, org_teacher_lesson teacher ")
                    .append("where lesson.id = sign.lesson_id ")
                    .append("and lesson.id = teacher.lesson_id ")
                    .append("and teacher.teacher_id =:teacherId ")
                    .append("and lesson.start_time >:startTime and lesson.start_time <:endTime and sign.status = 1");
        } else {
            sb.append("select distinct lesson.id from org_class_lesson lesson, org_lesson_sign sign ")
                    .append("where lesson.id = sign.lesson_id ")
                    .append("and lesson.start_time >:startTime and lesson.start_time <:endTime and sign.status = 1");
        }

        getNamedJdbcTemplate().query(sb.toString(), params, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // The column is read by the label id because the select names lesson.id without an
                // alias.
                result.add(rs.getLong("id"));
            }
        });

        return result;
    }

    /**
     * Returns, per teacher, the number of distinct lessons that start strictly inside the window
     * and have a sign row with status 1. count(distinct lesson.id) collapses the repeated rows
     * that several sign rows of one lesson produce. A teacher with no such lesson gets no
     * ClassHour. The bounds are checked before the emptiness test, so a null bound throws even
     * when teacherIds is empty.
     */
    @SuppressWarnings("deprecation")
    @Override
    public List<ClassHour> queryFinishedLessonCountByTeacherIds(Collection<Long> teacherIds, Date startTime, Date endTime) {
        Preconditions.checkArgument(startTime != null, "startTime is null");
        Preconditions.checkArgument(endTime != null, "endTime is null");
        if (teacherIds == null || teacherIds.size() == 0) {
            // Collections.emptyList cannot be modified, whereas the list built for a non-empty
            // input can.
            return Collections.emptyList();
        }
        Map<String, Object> params = Maps.newHashMap();
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        StringBuilder sb = new StringBuilder();
        params.put("teacherId", teacherIds);
        sb.append("select count(distinct lesson.id) as lessonCount ,teacher.teacher_id as teacherId from org_class_lesson lesson, org_lesson_sign sign, org_teacher_lesson teacher ")
                .append("where lesson.id = sign.lesson_id ")
                .append("and lesson.id = teacher.lesson_id ")
                .append("and teacher.teacher_id in (:teacherId) ")
                .append("and lesson.start_time >:startTime and lesson.start_time <:endTime and sign.status = 1 group by teacher.teacher_id");

        final List<ClassHour> result = Lists.newArrayList();
        getNamedJdbcTemplate().query(sb.toString(), params, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                ClassHour classHour = new ClassHour();
                classHour.setTeacherId(rs.getLong("teacherId"));
                classHour.setLessonCount(rs.getInt("lessonCount"));
                result.add(classHour);
            }
        });

        return result;
    }

    /**
     * Sums the lesson count and minutes per teacher over the given lesson ids, or per teacher and
     * course when groupByCourse is set, largest minutes first. When page is given, a separate
     * count query first sets the page's total. The main query is then limited to that page, and
     * curPageCount records how many rows came back.
     */
    @SuppressWarnings("deprecation")
    @Override
    public List<ClassHour> queryTeacherClassHourList(Collection<Long> lessonIds, Long teacherId, final PageDto page, boolean groupByCourse) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("lessonId", lessonIds);
        if (teacherId != null) {
            params.put("teacherId", teacherId);
        }
        if (page != null) {
            StringBuilder countSb = new StringBuilder();
            if (groupByCourse) {
                // The count is the number of distinct teacher and course pairs or distinct teachers,
                // under the same teacher filter, matching the grouping used below.
                countSb.append("select count(distinct teacher.teacher_id, lesson.course_id) num from org_class_lesson lesson ")
                        .append("join org_teacher_lesson teacher on lesson.id = teacher.lesson_id ")
                        .append("where lesson.id in (:lessonId) ");
            } else {
                countSb.append("select count(distinct teacher.teacher_id) num from org_teacher_lesson teacher ")
                        .append("where teacher.lesson_id in (:lessonId) ");
            }
            if (teacherId != null) {
                countSb.append("and teacher.teacher_id =:teacherId ");
            }
            getNamedJdbcTemplate().query(countSb.toString(), params, new RowCallbackHandler() {

                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    // The count query has no GROUP BY, so it yields one row and setCount runs
                    // once.
                    page.setCount(rs.getInt("num"));
                }
            });
        }
        StringBuilder querySb = new StringBuilder();
        if (groupByCourse) {
            // TIMESTAMPDIFF(MINUTE, ...) counts whole minutes. A lesson from 09:00 to 10:30 adds
            // 90.
            querySb.append("select teacher.teacher_id teacherId, l.course_id courseId, count(l.id) lessonCount, sum(TIMESTAMPDIFF(MINUTE,l.start_time,l.end_time)) minutes from org_class_lesson l join org_teacher_lesson teacher on l.id = teacher.lesson_id ");
            querySb.append("where teacher.lesson_id in (:lessonId) ");
            if (teacherId != null) {
                querySb.append("and teacher.teacher_id =:teacherId ");
            }
            querySb.append("group by teacher.teacher_id, l.course_id order by minutes desc ");
        } else {
            querySb.append("select teacher.teacher_id teacherId, count(l.id) lessonCount, sum(TIMESTAMPDIFF(MINUTE,l.start_time,l.end_time)) minutes from org_class_lesson l join org_teacher_lesson teacher on l.id = teacher.lesson_id ");
            querySb.append("where teacher.lesson_id in (:lessonId) ");
            if (teacherId != null) {
                querySb.append("and teacher.teacher_id=:teacherId ");
            }
            querySb.append("group by teacher.teacher_id order by minutes desc ");
        }
        // The offset and size are written into the SQL text as numbers rather than bound as
        // parameters. For example, pageNum 2 with pageSize 10 appends limit 10,10.
        if (page != null) {
            // limit offset,rowCount
            querySb.append("limit ").append((page.getPageNum() - 1) * page.getPageSize()).append(",").append(page.getPageSize());
        }
        final List<ClassHour> reuslt = Lists.newArrayList();
        getNamedJdbcTemplate().query(querySb.toString(), params, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                ClassHour classHour = new ClassHour();
                classHour.setTeacherId(rs.getLong("teacherId"));
                // Only the grouped-by-course select has a courseId column, so the value is read
                // only in that form. In the other form it stays unset.
                if (groupByCourse) {
                    classHour.setCourseId(rs.getLong("courseId"));
                }
                classHour.setLessonCount(rs.getInt("lessonCount"));
                // getInt returns 0 when the summed minutes are SQL NULL.
                classHour.setMinutes(rs.getInt("minutes"));
                reuslt.add(classHour);
            }
        });
        if (page != null) {
            // Rows actually returned for this page, which can be fewer than pageSize on the last
            // page.
            page.setCurPageCount(reuslt.size());
        }
        return reuslt;
    }

    /**
     * Batches over lessonIds only, so the full courseIds collection is repeated in every slice's
     * query. Lessons whose course is not listed are dropped, and the rest are grouped by course id
     * through CollectorUtil.group. An empty collection on either side returns an empty map with no
     * query.
     */
    @Override
    public Map<Long, List<OrgClassLesson>> getLessonMapByCourseAndLessonIds(final Collection<Long> courseIds, Collection<Long> lessonIds) {
        if (CollectionUtils.isEmpty(lessonIds) || CollectionUtils.isEmpty(courseIds)) {
            return Maps.newHashMap();
        }
        BatchQueryTemplate<Long, List<OrgClassLesson>> batchQueryTemplate = new ListBatchQueryTemplate<Long, OrgClassLesson>();
        List<OrgClassLesson> list = batchQueryTemplate.batchQuery(lessonIds, new BatchQueryCallback<Long, List<OrgClassLesson>>() {

            @Override
            public List<OrgClassLesson> doQuery(final Collection<Long> querySet) {
                SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
                builder.in("id", querySet);
                builder.in("courseId", courseIds);
                return queryList(builder);
            }
        });

        return CollectorUtil.group(list, new Function<OrgClassLesson, Long>() {

            @Override
            public Long apply(OrgClassLesson arg0) {
                return arg0.getCourseId();
            }
        });
    }

    /**
     * Sums the lesson count and minutes over the given lesson ids into one ClassHour, which is
     * never null. When no row matches, the object comes back with its fields unset. With teacherId
     * given, at most one row is returned. Without it, each row overwrites the same object, so the
     * values come from the last row, which under the descending order is the teacher with the
     * fewest minutes.
     */
    @Override
    public ClassHour queryTeacherClassHour(Collection<Long> lessonIds, Long teacherId) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("lessonId", lessonIds);
        if (teacherId != null) {
            params.put("teacherId", teacherId);
        }
        StringBuilder querySb = new StringBuilder();
        querySb.append("select teacher.teacher_id teacherId, count(l.id) lessonCount, sum(TIMESTAMPDIFF(MINUTE,l.start_time,l.end_time)) minutes from org_class_lesson l join org_teacher_lesson teacher on l.id = teacher.lesson_id ");
        querySb.append("where teacher.lesson_id in (:lessonId) ");
        if (teacherId != null) {
            querySb.append("and teacher.teacher_id=:teacherId ");
        }
        querySb.append("group by teacher.teacher_id order by minutes desc ");
        final ClassHour classHour = new ClassHour();
        getNamedJdbcTemplate().query(querySb.toString(), params, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {
                classHour.setTeacherId(rs.getLong("teacherId"));
                classHour.setLessonCount(rs.getInt("lessonCount"));
                classHour.setMinutes(rs.getInt("minutes"));
            }
        });
        return classHour;
    }

    /**
     * Counts every lesson row, or only those created within the range from startTime to endTime
     * with both ends inclusive when both bounds are given. A single non-null bound is ignored. No
     * delete-status condition is applied.
     */
    @Override
    public Integer getLessonTotal(Date startTime, Date endTime) {
        Map<String, Object> param = new HashMap<>();
        String sql = "select count(id) count from org_class_lesson ";
        if (startTime != null && endTime != null) {
            sql += " where create_time between :startTime and :endTime ";
            param.put("endTime", endTime);
            param.put("startTime", startTime);
        }
        return getNamedJdbcTemplate().query(sql, param, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet rs) throws SQLException, DataAccessException {
                // Defaults to 0 if no row comes back.
                Integer result = 0;
                if (rs.next()) {
                    result = rs.getInt("count");
                }
                return result;
            }
        });
    }

    /**
     * Counts non-deleted lessons of the listed courses, or of all courses when the list is null or
     * empty. A lesson is counted when its end time is strictly after endTime and strictly before
     * the value DateUtil.getEndOfDay returns for endTime.
     */
    @Override
    public Integer getLessonCount(List<Long> courseIds, Date endTime) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.count("id");
        if (CollectionUtils.isNotEmpty(courseIds))
            builder.in("courseId", courseIds);
        builder.eq("delStatus", DataStatus.NORMAL.getValue());
        builder.gt("endTime", endTime);
        builder.lt("endTime", DateUtil.getEndOfDay(endTime));
        return this.queryForObject(builder, Integer.class);
    }

    /**
     * Returns the non-deleted lessons of one course that start strictly after startTime.
     */
    @Override
    public List<OrgClassLesson> querylessonsByStartTime(Date startTime, Long courseId) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
        builder.eq("courseId", courseId);
        builder.gt("startTime", startTime);
        builder.eq("delStatus", DataStatus.NORMAL.getValue());
        return queryList(builder);
    }

    /**
     * Returns the non-deleted lessons of one course whose end time is strictly before the clock
     * reading taken during the call.
     */
    @Override
    public List<OrgClassLesson> queryEndedlessons(Long courseId) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
        builder.eq("courseId", courseId);
        builder.lt("endTime", new Date());
        builder.eq("delStatus", DataStatus.NORMAL.getValue());
        return queryList(builder);
    }

    /**
     * The batched form of the single-course query, keyed by course. An empty input returns an
     * empty map, and a course with no later lesson has no entry.
     */
    @Override
    public Map<Long, List<OrgClassLesson>> querylessonsByStartTime(final Date startTime, final Collection<Long> courseIds) {
        if (CollectionUtils.isEmpty(courseIds))
            return Maps.newHashMap();
        BatchQueryTemplate<Long, List<OrgClassLesson>> batchQueryTemplate = new ListBatchQueryTemplate<Long, OrgClassLesson>();
        List<OrgClassLesson> list = batchQueryTemplate.batchQuery(courseIds,
                new BatchQueryCallback<Long, List<OrgClassLesson>>() {
                    @Override
                    public List<OrgClassLesson> doQuery(Collection<Long> querySet) {
                        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
                        builder.in("courseId", querySet);
                        builder.gt("startTime", startTime);
                        builder.eq("delStatus", DataStatus.NORMAL.getValue());
                        return queryList(builder);
                    }
                });

        return CollectorUtil.group(list, new Function<OrgClassLesson, Long>() {
            @Override
            public Long apply(OrgClassLesson arg0) {
                return arg0.getCourseId();
            }
        });
    }

    /**
     * The batched form of the single-course ended-lessons query, grouped by course id. An empty
     * input returns an empty map before any query runs.
     */
    @Override
    public Map<Long, List<OrgClassLesson>> queryEndedlessons(final Collection<Long> courseIds) {
        if (CollectionUtils.isEmpty(courseIds))
            return Maps.newHashMap();
        BatchQueryTemplate<Long, List<OrgClassLesson>> batchQueryTemplate = new ListBatchQueryTemplate<Long, OrgClassLesson>();
        List<OrgClassLesson> list = batchQueryTemplate.batchQuery(courseIds,
                new BatchQueryCallback<Long, List<OrgClassLesson>>() {
                    @Override
                    public List<OrgClassLesson> doQuery(Collection<Long> querySet) {
                        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
                        builder.in("courseId", querySet);
                        // Each slice reads the clock afresh, so different slices can use slightly
                        // different cutoffs. getFinishLessonCount, by contrast, captures the time
                        // once.
                        builder.lt("endTime", new Date());
                        builder.eq("delStatus", DataStatus.NORMAL.getValue());
                        return queryList(builder);
                    }
                });

        return CollectorUtil.group(list, new Function<OrgClassLesson, Long>() {
            @Override
            public Long apply(OrgClassLesson arg0) {
                return arg0.getCourseId();
            }
        });
    }

    /**
     * Returns one course id for each matching lesson row, so a course appears once per matching
     * lesson. When GenericsUtils.isNullOrEmpty reports startTime as null or empty, a lesson
     * matches if it starts after now or ended before now. Otherwise it matches if it lies wholly
     * outside the range from startTime to endTime. Only deleted lessons (del_status other than 0)
     * are left out.
     */
    @Override
    public List<Long> getOrgCourseIdList(Date startTime, Date endTime, Collection<Long> courseIds) {
        Map<String, Object> param = new HashMap<>();
        param.put("courseIds", courseIds);
        String sql = "select * from org_class_lesson where course_id in (:courseIds) and del_status = 0 ";
        if (GenericsUtils.isNullOrEmpty(startTime)) {
            Date now = new Date();
            sql += " and (start_time > :now or end_time < :now) ";
            param.put("now", now);
        } else {
            sql += " and (start_time > :endTime or end_time < :startTime)";
            param.put("startTime", startTime);
            param.put("endTime", endTime);
        }
        // The query selects every column, but only course_id is read from each row.
        return getNamedJdbcTemplate().query(sql, param, new ResultSetExtractor<List<Long>>() {
            @Override
            public List<Long> extractData(ResultSet rs) throws SQLException, DataAccessException {
                List<Long> courseIds = new ArrayList<>();
                while (rs.next()) {
                    Long courseId = rs.getLong("course_id");
                    courseIds.add(courseId);
                }
                return courseIds;
            }
        });
    }

    /**
     * Each list narrows the query only when it is non-empty. With all three lists empty, every
     * lesson that passes the delete-status condition is returned.
     */
    @Override
    public List<OrgClassLesson> queryByParams(List<Long> teacherLessonIds, List<Long> confictLessonIds, List<Long> courseIds) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.eq("delStatus", false);
        if (CollectionUtils.isNotEmpty(teacherLessonIds)) {
            builder.in("id", teacherLessonIds);
        }
        if (CollectionUtils.isNotEmpty(confictLessonIds)) {
            builder.in("id", confictLessonIds);
        }
        if (CollectionUtils.isNotEmpty(courseIds)) {
            builder.in("courseId", courseIds);
        }
        return queryList(builder);
    }

    /**
     * The room, course and conflict-lesson lists each narrow the query only when non-empty. The
     * delete-status condition is always added, and no ordering is requested.
     */
    @Override
    public List<OrgClassLesson> queryByClassRooms(List<Long> classRoomIds, List<Long> courseIds, List<Long> confictLessonIds) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        if (CollectionUtils.isNotEmpty(classRoomIds)) {
            builder.in("roomId", classRoomIds);
        }
        if (CollectionUtils.isNotEmpty(courseIds)) {
            builder.in("courseId", courseIds);
        }
        if (CollectionUtils.isNotEmpty(confictLessonIds)) {
            builder.in("id", confictLessonIds);
        }
        builder.eq("delStatus", false);
        return queryList(builder);
    }

    /**
     * The delete-status condition is always added, and each of the three id lists narrows the
     * query only when it is non-empty.
     */
    @Override
    public List<OrgClassLesson> queryForSelectCourse(List<Long> classRoomIds, List<Long> confictLessonIds,
            List<Long> teacherLessonIds) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.eq("delStatus", false);
        if (CollectionUtils.isNotEmpty(classRoomIds))
            builder.in("roomId", classRoomIds);
        if (CollectionUtils.isNotEmpty(confictLessonIds))
            builder.in("id", confictLessonIds);
        if (CollectionUtils.isNotEmpty(teacherLessonIds))
            builder.in("id", teacherLessonIds);
        return queryList(builder);
    }

    /**
     * Looks up one lesson by id through uniqueResult, with its second argument set to true.
     */
    @Override
    public OrgClassLesson getByIdForUpdate(Long id) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.eq("id", id);
        return uniqueResult(builder, true);
    }

    /**
     * Marks rows deleted by setting del_status to 1 for every lesson of the given courses, rather
     * than removing them. A null or empty collection does nothing.
     */
    @Override
    public void deleteByCourseIds(Collection<Long> courseIds) {
        if (CollectionUtils.isNotEmpty(courseIds)) {
            Map<String, Object> param = new HashMap<>();
            param.put("courseIds", courseIds);
            String sql = "update org_class_lesson set del_status=1 where course_id in (:courseIds)";
            getNamedJdbcTemplate().update(sql, param);
        }
    }

    /**
     * Passes the id collection to the inherited delByCondition under the key id. A null or empty
     * collection does nothing.
     */
    @Override
    public void updateDelByLessonIds(Collection<Long> lessonIds) {
        if (CollectionUtils.isNotEmpty(lessonIds)) {
            Map<String, Object> param = new HashMap<>();
            param.put("id", lessonIds);
            this.delByCondition(param);
        }
    }

    /**
     * Starts the recursive page walk at offset 0 with pages of 10000 rows.
     */
    @Override
    public List<OrgLessonConflict> getflushConflictData() {
        return queryFlushConflictData(0, 10000);
    }

    /**
     * Reads one page at start, then recurses to the next page until a page comes back empty. For
     * example, 25000 rows take pages at 0, 10000, 20000 and one empty read at 30000, so four
     * queries run.
     */
    private List<OrgLessonConflict> queryFlushConflictData(int start, int pageSize) {
        // The left join keeps lessons without a teacher, with a null teacherId. A lesson with
        // several teachers appears once per teacher.
        String sql = "select ocl.course_id as courseId,ocl.id as lessonId,otl.teacher_id as teacherId,ocl.room_id as roomId,ocl.start_time as startTime,ocl.end_time as endTime,ocl.del_status as delStatus from org_class_lesson ocl left join org_teacher_lesson otl on ocl.id=otl.lesson_id limit :start,:pageSize";
        Map<String, Object> params = Maps.newHashMap();
        params.put("start", start);
        params.put("pageSize", pageSize);
        // BeanPropertyRowMapper fills each OrgLessonConflict by matching the column aliases, such
        // as courseId and lessonId, to its properties.
        List<OrgLessonConflict> queryList = getNamedJdbcTemplate().query(sql, params, new BeanPropertyRowMapper<OrgLessonConflict>(OrgLessonConflict.class));
        if (CollectionUtils.isNotEmpty(queryList)) {
            // Only an empty page stops the walk, so a short final page still triggers one more
            // read. Each page adds one level of recursion, and later pages are appended after
            // earlier ones in offset order.
            List<OrgLessonConflict> result = queryFlushConflictData(start + pageSize, pageSize);
            if (CollectionUtils.isNotEmpty(result)) {
                queryList.addAll(result);
            }
        }
        return queryList;

    }

    /**
     * Returns the non-deleted lessons of the given courses, with no ordering requested.
     */
    @Override
    public List<OrgClassLesson> getOrgClassLessonList(Collection<Long> courseIds) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.in("course_id", courseIds);
        builder.eq("delStatus", DataStatus.NORMAL.getValue());
        return queryList(builder);
    }

    /**
     * Returns lessons starting within the range from startTime to endTime, both ends inclusive,
     * earliest first, and paged when pageDto is given. No delete-status condition is applied.
     */
    @Override
    public List<OrgClassLesson> getOrgClassLessonsByStartTime(Date startTime, Date endTime,
            PageDto pageDto) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.ge("startTime", startTime);
        builder.le("startTime", endTime);
        if (pageDto != null)
            builder.setPage(pageDto);
        builder.asc("startTime");
        return queryList(builder);
    }

    /**
     * Returns lessons whose update time lies within the range from startTime to endTime, both ends
     * inclusive, paged when pageDto is given. No ordering is requested, and deleted rows are
     * included.
     */
    @Override
    public List<OrgClassLesson> getOrgClassLessonsByUpdateTime(Date startTime, Date endTime,
            PageDto pageDto) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.ge("updateTime", startTime);
        builder.le("updateTime", endTime);
        if (pageDto != null)
            builder.setPage(pageDto);
        return queryList(builder);
    }

    /**
     * Each argument narrows the query only when it is non-null, or non-empty for ids. start is an
     * inclusive lower bound on start time. Results come earliest start first, paged when pageDto
     * is given, and deleted rows are included.
     */
    @Override
    public List<OrgClassLesson> queryLessonsByParams(Long classId, Long courseId, Long subTypeId, Collection<Long> ids,
            Long roomId, Date start, PageDto pageDto) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        if (CollectionUtils.isNotEmpty(ids))
            builder.in("id", ids);
        if (classId != null)
            builder.eq("classId", classId);
        if (courseId != null)
            builder.eq("courseId", courseId);
        if (subTypeId != null)
            builder.eq("subTypeId", subTypeId);
        if (roomId != null)
            builder.eq("roomId", roomId);
        if (start != null)
            builder.ge("startTime", start);
        if (pageDto != null)
            builder.setPage(pageDto);
        builder.asc("startTime");
        return queryList(builder);
    }

    /**
     * The start-time range applies only when both bounds are given, as an inclusive between. A
     * single bound is ignored. The id collections each narrow the query only when non-empty.
     */
    @Override
    public List<OrgClassLesson> queryLessonByParams(Collection<Long> classIds, Collection<Long> roomIds,
            Collection<Long> lessonIds, Date startTime, Date endTime, PageDto pageDto) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        if (CollectionUtils.isNotEmpty(classIds))
            builder.in("classId", classIds);
        if (CollectionUtils.isNotEmpty(roomIds))
            builder.in("roomId", roomIds);
        if (CollectionUtils.isNotEmpty(lessonIds))
            builder.in("id", lessonIds);
        if (startTime != null && endTime != null)
            builder.between("startTime", startTime, endTime);
        if (pageDto != null)
            builder.setPage(pageDto);
        builder.asc("startTime");
        return queryList(builder);
    }

    /**
     * Counts finished, non-deleted lessons by end time. With both bounds, the range runs from
     * startTime inclusive to endTime exclusive. With only endTime, it takes end times at or before
     * endTime. A null endTime throws BusinessException with BUSINESS_ERROR, and a null count
     * becomes 0.
     */
    @Override
    public int getTotalConsumLessonsCount(Date startTime, Date endTime) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
        if (startTime != null && endTime != null) {
            builder.ge("endTime", startTime);
            builder.lt("endTime", endTime);
        } else if (startTime == null && endTime != null) {
            builder.le("endTime", endTime);
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课消统计结束时间不能为空");
        }
        builder.eq("status", LessonStatus.FINISHED.getStatus());
        builder.eq("delStatus", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * Lists finished, non-deleted lessons by end time, paged when pageDto is given. With both
     * bounds, the range runs from startTime inclusive to endTime exclusive. With only endTime, it
     * takes end times strictly before endTime. A null endTime throws BusinessException.
     */
    @Override
    public List<OrgClassLesson> getConsumLessons(Date startTime, Date endTime, PageDto pageDto) {
        SingleSqlBuilder<OrgClassLesson> builder = createSqlBuilder();
        if (startTime != null && endTime != null) {
            builder.ge("endTime", startTime);
            builder.lt("endTime", endTime);
        } else if (startTime == null && endTime != null) {
            builder.lt("endTime", endTime);
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课消统计结束时间不能为空");
        }
        builder.eq("status", LessonStatus.FINISHED.getStatus());
        builder.eq("delStatus", DeleteStatus.NORMAL.getValue());
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        return queryList(builder);
    }

    /**
     * Counts every lesson row in the room, including deleted ones and lessons at any time. A null
     * count becomes 0.
     */
    @Override
    public int getLessonCountInRoom(Long roomId) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.eq("roomId", roomId);
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * Returns the ids of lessons still marked UN_START whose window has begun: now is at or after
     * the start time and strictly before the end time. No delete-status condition is applied, and
     * an empty result gives an empty HashSet.
     */
    @Override
    public Collection<Long> getUnstartLessonIds(Date now) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.le("startTime", now);
        builder.gt("endTime", now);
        builder.eq("status", LessonStatus.UN_START.getStatus());
        builder.select("id");
        List<OrgClassLesson> result = queryList(builder);
        Set<Long> ids = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(result)) {
            // The ids are gathered into a Set, so duplicate ids collapse into one entry.
            ids = BaseUtils.getPropertiesList(result, "id");
        }
        return ids;
    }

    /**
     * Returns the ids of lessons whose status is UN_START or ONGOING and whose end time is at or
     * before now. No delete-status condition is applied, and an empty result gives an empty
     * HashSet.
     */
    @Override
    public Collection<Long> getFinishedLessonIds(Date now) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.le("endTime", now);
        builder.in("status", Sets.newHashSet(LessonStatus.UN_START.getStatus(), LessonStatus.ONGOING.getStatus()));
        builder.select("id");
        List<OrgClassLesson> result = queryList(builder);
        Set<Long> ids = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(result)) {
            ids = BaseUtils.getPropertiesList(result, "id");
        }
        return ids;
    }

    /**
     * lessonIds must be non-empty, or Preconditions throws IllegalArgumentException. statuses
     * narrow the query only when non-empty. Non-deleted lessons come back earliest start first.
     */
    @Override
    public List<OrgClassLesson> getLessonsByIdsAndStatus(Collection<Long> lessonIds, Set<Integer> statuses) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(lessonIds), "lessonIds is empty");
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        if (CollectionUtils.isNotEmpty(statuses)) {
            builder.in("status", statuses);
        }
        builder.eq("delStatus", DeleteStatus.NORMAL.getValue());
        builder.in("id", lessonIds);
        builder.asc("startTime");
        return queryList(builder);
    }

    /**
     * Returns the non-deleted lessons of one class, latest start first.
     */
    @Override
    public List<OrgClassLesson> getLessonsByClassId(Long classId) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.eq("delStatus", DeleteStatus.NORMAL.getValue());
        builder.eq("classId", classId);
        builder.desc("startTime");
        return queryList(builder);
    }

    /**
     * Returns each class once, ordered by its earliest lesson start among the given ids, latest
     * first. For example, class 5 with lessons at 08:00 and 10:00 is ranked by 08:00. Class 6,
     * with one lesson at 09:00, therefore comes first. An empty lessonIds throws
     * IllegalArgumentException.
     */
    @Override
    public List<Long> getClassIdsByIdsOrderStartTime(Collection<Long> lessonIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(lessonIds), "lessonIds is empty");
        String sql = "select ocl.class_id as classId, min(start_time) as startTime from org_class_lesson ocl " +
                "where id in(:lessonIds) group by classId order by startTime desc";
        Map<String, Object> params = Maps.newHashMap();
        params.put("lessonIds", lessonIds);
        List<Long> classIds = getNamedJdbcTemplate().query(sql, params, new RowMapper<Long>() {
            @Override
            public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getLong("classId");
            }
        });
        return classIds;
    }

    /**
     * Returns lessons whose start time lies within an inclusive between, paged when pageDto is
     * given. No ordering is requested, and deleted rows are included.
     */
    @Override
    public List<OrgClassLesson> getLessonByTime(Date startTime, Date endTime, PageDto pageDto) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.between("startTime", startTime, endTime);
        if (pageDto != null)
            builder.setPage(pageDto);
        return queryList(builder);
    }

    /**
     * Counts the same rows that getLessonByTime reads, without paging, so the count can serve as
     * the total for those pages. A null count becomes 0.
     */
    @Override
    public int getTotalLessonByTime(Date startTime, Date endTime) {
        SingleSqlBuilder<OrgClassLesson> builder = this.createSqlBuilder();
        builder.between("startTime", startTime, endTime);
        builder.count("id");
        Integer count = this.queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }
}
