/*
 * Reads, counts and rewrites rows of the enroll_student_lesson table, where each row is counted as
 * one lesson a student holds under an enrolment and course, optionally tied to a class and a class
 * course detail. Simple filters go through the inherited SingleSqlBuilder, while grouped counts
 * and sums use named-parameter SQL, some of it run through MapBatchQueryTemplate callbacks.
 * lockEnrollStudentLessons writes a class assignment onto existing rows by id. quitClass,
 * quitLesson and unlockEnrollStudentLessons clear that assignment again, each matching rows
 * differently and leaving different status and number values. Most count helpers turn a null
 * aggregate into zero.
 */
package com.ixtavan.wedo.dal.finance.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.util.query.BatchQueryCallback;
import com.ixtavan.tianxiao.util.query.MapBatchQueryTemplate;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.dto.EnrollCourseStatisticsDto;
import com.ixtavan.wedo.dal.finance.dto.EnrollStudentLessonStatisticsDto;
import com.ixtavan.wedo.dal.finance.dto.LessonStudentStatReportDetail;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

/**
 * Spring repository over EnrollStudentLesson. The inherited base supplies createSqlBuilder,
 * queryList, queryForObject, query2ListMap, update and the named-parameter template. The injected
 * jdbcTemplate is only used for the positional batch update in lockEnrollStudentLessons.
 */
@Repository
public class EnrollStudentLessonDaoImpl extends JdbcTemplateDaoSupport<EnrollStudentLesson> implements
        EnrollStudentLessonDao {

    private static final Logger log = LoggerFactory.getLogger(EnrollStudentLessonDaoImpl.class);

    /**
     * Plain JdbcTemplate that runs BATCH_UPDATE with its positional parameters. The named template
     * from the base class serves every other handwritten statement.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public int getEnrollInClassCount(Long enrollId, Long studentId) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("enrollId", enrollId);
        builder.eq("studentId", studentId);
        builder.gt("classId", 0);
        builder.distinctCount("classId");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count.intValue();
    }

    @Override
    public EnrollCourseStatisticsDto getEnrollEnrollStatistics(Long enrollId, Long courseId) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("enrollId", enrollId);
        builder.eq("courseId", courseId);
        builder.asc("number");
        List<EnrollStudentLesson> result = queryList(builder);
        // consumLessons and finishedLessons rise together on the same condition, so they always
        // end equal.
        int totalLessons = 0;
        int consumLessons = 0;
        int leftLessons = 0;
        int finishedLessons = 0;
        Long totalConsum = 0L;
        Long originTotalConsum = 0L;
        Set<Long> classCourseDetailIds = Sets.newHashSet();
        List<EnrollStudentLesson> unconsumLessons = Lists.newArrayList();
        int joinType = JoinLessonType.INSERT.getStatus();
        if (CollectionUtils.isNotEmpty(result)) {
            for (EnrollStudentLesson item : result) {
                totalLessons++;
                // A positive detail id is collected into the set. Any row without one switches
                // joinType to NORMAL, and a later row cannot switch it back.
                if (item.getClassCourseDetailId() != null && item.getClassCourseDetailId() > 0L) {
                    classCourseDetailIds.add(item.getClassCourseDetailId());
                } else {
                    joinType = JoinLessonType.NORMAL.getStatus();
                }
                // Only rows in CONSUM status add to the price totals. Every other status is
                // treated as unconsumed and kept in its row order.
                if (item.getStatus() == StudentLessonStatus.CONSUM.getStatus()) {
                    finishedLessons++;
                    consumLessons++;
                    totalConsum += item.getConsumPrice();
                    originTotalConsum += item.getOriginConsumPrice();
                } else {
                    unconsumLessons.add(item);
                }
            }
            // Left lessons are simply every row that is not CONSUM.
            leftLessons = totalLessons - finishedLessons;
        }
        EnrollCourseStatisticsDto data = new EnrollCourseStatisticsDto(totalLessons, consumLessons, totalConsum,
                originTotalConsum);
        data.setFinishedLessons(finishedLessons);
        data.setLeftLessons(leftLessons);
        data.setUnconsumLessons(unconsumLessons);
        data.setClassCourseDetailIds(classCourseDetailIds);
        // When joinType is not 2, it is recomputed from the number of distinct detail ids. More
        // than one id gives 1, none gives 0, and exactly one keeps the earlier value. With no rows
        // the set is empty, so the value falls to 0 unless the starting value was 2.
        if (joinType != 2) {
            if (classCourseDetailIds.size() > NumberUtils.INTEGER_ONE) {
                joinType = 1;
            } else if (classCourseDetailIds.size() == NumberUtils.INTEGER_ZERO) {
                joinType = 0;
            }
        }
        data.setJoinType(joinType);
        return data;
    }

    @Override
    public List<EnrollStudentLesson> getEnrollUnconsumLessons(Long enrollId) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("enrollId", enrollId);
        builder.ne("status", StudentLessonStatus.CONSUM.getStatus());
        return queryList(builder);
    }

    @Override
    public int getEnrollCourseLessonCount(Long enrollId, Integer status) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("enrollId", enrollId);
        builder.eq("status", status);
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? NumberUtils.INTEGER_ZERO : count;
    }

    @Override
    public List<EnrollStudentLesson> getStudentLessonsByParams(Collection<Long> enrollIds,
            Collection<Long> courseIds, Integer status) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.in("enrollId", enrollIds);
        builder.in("courseId", courseIds);
        if (status != null) {
            builder.eq("status", status);
        }
        return this.queryList(builder);
    }

    /**
     * Positional statement for lockEnrollStudentLessons. The order of its eight placeholders must
     * match the indexes bound in setValues, with the row id last in the WHERE clause.
     */
    public static final String BATCH_UPDATE = "update enroll_student_lesson set class_id=?,class_name=?,class_course_detail_id=?,number=?,join_time=?,status=?,join_type=? where id=?";

    @Override
    public void lockEnrollStudentLessons(final List<EnrollStudentLesson> lessons) {
        if (CollectionUtils.isNotEmpty(lessons)) {
            BatchPreparedStatementSetter setter = new BatchPreparedStatementSetter() {

                @Override
                public int getBatchSize() {
                    // The batch has one statement per list element, and setValues is called with
                    // indexes 0 to size-1.
                    return lessons.size();
                }

                @Override
                public void setValues(java.sql.PreparedStatement ps, int i) throws SQLException {
                    // Index i selects the lesson whose values fill the statement. Parameter
                    // indexes 1 to 8 follow the column order of BATCH_UPDATE.
                    EnrollStudentLesson lesson = lessons.get(i);
                    ps.setLong(1, lesson.getClassId());
                    ps.setString(2, lesson.getClassName());
                    ps.setLong(3, lesson.getClassCourseDetailId());
                    ps.setInt(4, lesson.getNumber());
                    // setTimestamp binds an SQL TIMESTAMP, so the full date and time of joinTime
                    // go into the parameter.
                    java.sql.Timestamp joinTime = new java.sql.Timestamp(lesson.getJoinTime().getTime());
                    ps.setTimestamp(5, joinTime);
                    ps.setInt(6, lesson.getStatus());
                    ps.setInt(7, lesson.getJoinType());
                    ps.setLong(8, lesson.getId());
                }
            };
            // batchUpdate returns one entry per statement in the batch. That array's length is
            // what the check below compares with the list size.
            int[] updateRecords = jdbcTemplate.batchUpdate(BATCH_UPDATE, setter);
            // On a length mismatch a BusinessException is thrown with both counts and the first
            // lesson's id, so the caller's transaction handling decides what is kept.
            if (updateRecords.length != lessons.size()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "进班课节数据更新不正确,预计进班【"
                        + lessons.size() + "】节课,实际更新【" + updateRecords.length + "】节课, lessonId="
                        + lessons.get(0).getId());
            }
        }
    }

    @Override
    public int quitClass(Long classId, Long studentId) {
        String sql = "update enroll_student_lesson set class_id=0, class_name='', class_course_detail_id=0,join_time=null,status=0,join_type=-1 where class_id=:classId and student_id=:studentId and status in (0,1)";
        Map<String, Object> params = Maps.newHashMap();
        params.put("classId", classId);
        params.put("studentId", studentId);
        return getNamedJdbcTemplate().update(sql, params);
    }

    @Override
    public int quitClass(Long classId, Long studentId, Long enrollId, Long courseId) {
        // The same release, narrowed to the lessons of one enrolment's course.
        String sql = "update enroll_student_lesson set class_id=0, class_name='', class_course_detail_id=0,join_time=null,status=0,join_type=-1 where class_id=:classId and student_id=:studentId and enroll_id=:enrollId and course_id=:courseId and status in (0,1)";
        Map<String, Object> params = Maps.newHashMap();
        params.put("classId", classId);
        params.put("studentId", studentId);
        params.put("enrollId", enrollId);
        params.put("courseId", courseId);
        // Returns the affected row count, which is 0 when nothing matched.
        return getNamedJdbcTemplate().update(sql, params);
    }

    @Override
    public int getUnconsumLessonCount(Long classId, Long studentId) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        builder.eq("classId", classId);
        builder.eq("status", BizConf.FALSE);
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    @Override
    public List<EnrollStudentLesson> getStudentLessonByEnrollIds(Long studentId, Long enrollId) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("enrollId", enrollId);
        builder.eq("studentId", studentId);
        return queryList(builder);
    }

    @Override
    public List<EnrollStudentLesson> getStudentEnrollLessons(Collection<Long> studentIds) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.in("studentId", studentIds);
        return queryList(builder);
    }

    @Override
    public List<EnrollStudentLesson> getStudentLessonsByParams(Long studentId, Long courseId, Long subTypeId,
            Integer status, PageDto pageDto) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        builder.eq("courseId", courseId);
        builder.eq("subTypeId", subTypeId);
        if (status != null) {
            builder.eq("status", status);
        }
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        return queryList(builder);
    }

    @Override
    public List<EnrollStudentLesson> getEnrollCourseLessons(Long enrollId, Long courseId) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("enrollId", enrollId);
        builder.eq("courseId", courseId);
        return queryList(builder);
    }

    @Override
    public Map<Long, Integer> getEnrollStudentCount(Collection<Long> classCourseDetailIds) {
        if (CollectionUtils.isEmpty(classCourseDetailIds)) {
            return Maps.newHashMap();
        }
        // The params map and SQL are shared by every callback run. Each call overwrites the
        // classCourseDetailIds key with the collection it is handed.
        final Map<String, Object> params = Maps.newHashMap();
        final StringBuffer sql = new StringBuffer();
        sql.append("select class_course_detail_id, count(distinct student_id) as count from enroll_student_lesson where");
        sql.append(" class_course_detail_id in(:classCourseDetailIds )");
        sql.append(" group by class_course_detail_id");
        MapBatchQueryTemplate<Long, Long, Integer> query = new MapBatchQueryTemplate<Long, Long, Integer>();
        Map<Long, Integer> countMap = query.batchQuery(classCourseDetailIds, new BatchQueryCallback<Long, Map<Long, Integer>>() {
            @Override
            public Map<Long, Integer> doQuery(Collection<Long> querySet) {
                params.put("classCourseDetailIds", querySet);
                Map<Long, Integer> classCountMap = getNamedJdbcTemplate().query(sql.toString(), params, new ResultSetExtractor<Map<Long, Integer>>() {
                    @Override
                    public Map<Long, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<Long, Integer> map = Maps.newHashMap();
                        while (rs.next()) {
                            // GROUP BY yields one row per detail id. The null check keeps the
                            // first count if a key ever repeats.
                            if (map.get(rs.getLong("class_course_detail_id")) == null) {
                                map.put(rs.getLong("class_course_detail_id"), rs.getInt("count"));
                            }
                        }
                        return map;
                    }
                });
                return classCountMap;
            }
        });
        return countMap;
    }

    @Override
    public Map<Long, Integer> getClassStudentCount(Collection<Long> classIds) {
        final Map<String, Object> params = Maps.newHashMap();
        final StringBuffer sql = new StringBuffer();
        sql.append("select class_id, count(distinct student_id) as count from enroll_student_lesson where join_type in (0,2) and ");
        sql.append(" class_id in(:classIds )");
        sql.append(" group by class_id");
        MapBatchQueryTemplate<Long, Long, Integer> query = new MapBatchQueryTemplate<Long, Long, Integer>();
        Map<Long, Integer> countMap = query.batchQuery(classIds, new BatchQueryCallback<Long, Map<Long, Integer>>() {
            @Override
            public Map<Long, Integer> doQuery(Collection<Long> querySet) {
                // The shared params map gets this call's id collection under classIds before the
                // query runs.
                params.put("classIds", querySet);
                Map<Long, Integer> classCountMap = getNamedJdbcTemplate().query(sql.toString(), params, new ResultSetExtractor<Map<Long, Integer>>() {
                    @Override
                    public Map<Long, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<Long, Integer> map = Maps.newHashMap();
                        while (rs.next()) {
                            if (map.get(rs.getLong("class_id")) == null) {
                                map.put(rs.getLong("class_id"), rs.getInt("count"));
                            }
                        }
                        return map;
                    }
                });
                return classCountMap;
            }
        });
        return countMap;
    }

    @Override
    public void quitLesson(Map<String, ?>[] params) {
        if (ArrayUtils.isEmpty(params)) {
            return;
        }
        // Unlike quitClass, this matches on detail id and student with no status filter. A bought
        // lesson (enroll id above 0) goes back unlocked with its number, as quitClass leaves it; a
        // trial row gets status -1 and number 0. Each params map must supply classCourseDetailId
        // and studentId.
        String sql = "update enroll_student_lesson set class_id=0, class_name='',class_course_detail_id=0,join_type=-1,status=if(enroll_id>0,0,-1),number=if(enroll_id>0,number,0) where class_course_detail_id=:classCourseDetailId and student_id=:studentId";
        log.info("sql:{} batch update params:{}", sql, params);
        getNamedJdbcTemplate().batchUpdate(sql, params);
    }

    @Override
    public List<EnrollStudentLesson> getEnrollStudentLessons(Long studentId, Collection<Long> classCourseDetailIds) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        if (studentId != null && studentId > 0L) {
            builder.eq("studentId", studentId);
        }
        builder.in("classCourseDetailId", classCourseDetailIds);
        return queryList(builder);
    }

    @Override
    public List<EnrollStudentLesson> getEnrollStudentLessonByPagination(Long classCourseId, PageDto pageDto) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("classCourseDetailId", classCourseId);
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        return this.queryList(builder);
    }

    @Override
    public int getStudentCountByClassId(Long classId, Collection<Integer> joinType) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("classId", classId);
        if (CollectionUtils.isNotEmpty(joinType)) {
            builder.in("joinType", joinType);
        }
        builder.distinctCount("studentId");
        Integer count = this.queryForObject(builder, Integer.class);
        return count == null ? 0 : count.intValue();
    }

    @Override
    public Collection<Long> getStudentListByClassId(Long classId, String query, Collection<Integer> joinType) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder("studentId");
        builder.eq("classId", classId);
        if (StringUtils.isNotBlank(query)) {
            builder.like("studentName", query, MatchMode.ANYWHERE);
        }
        if (CollectionUtils.isNotEmpty(joinType)) {
            builder.in("joinType", joinType);
        }
        List<EnrollStudentLesson> studentLessons = queryList(builder);
        Set<Long> studentIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(studentLessons)) {
            studentIds = BaseUtils.<Long> getPropertiesList(studentLessons, "studentId");
        }
        return studentIds;
    }

    @Override
    public List<EnrollStudentLesson> getClassStudentLesson(Long studentId, Long classId, Collection<Integer> status) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        if (classId != null && classId > 0L) {
            builder.eq("classId", classId);
        }
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        }
        builder.eq("studentId", studentId);
        return queryList(builder);
    }

    @Override
    public List<EnrollStudentLesson> getClassStudentLesson(Long studentId, Long classId, Long enrollId, Long courseId, Collection<Integer> status) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        if (classId != null && classId > 0L) {
            builder.eq("classId", classId);
        }
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        }
        builder.eq("studentId", studentId);
        builder.eq("enrollId", enrollId);
        builder.eq("courseId", courseId);
        return queryList(builder);
    }

    @Override
    public List<EnrollStudentLesson> getCourseStudentLesson(Long studentId, Long courseId, Collection<Integer> status) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        if (courseId != null && courseId > 0L) {
            builder.eq("courseId", courseId);
        }
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        }
        builder.eq("studentId", studentId);
        return queryList(builder);
    }

    @Override
    public long getTotalConsumPrice(Long studentId) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        builder.eq("status", StudentLessonStatus.CONSUM.getStatus());
        builder.sum("consumPrice");
        Long totalConsumPrice = queryForObject(builder, Long.class);
        return totalConsumPrice == null ? NumberUtils.LONG_ZERO : totalConsumPrice.longValue();
    }

    @Override
    public Collection<Long> getJoinClassStudentIds(Collection<Long> enrollIds) {
        Set<Long> studentIds = Sets.newHashSet();
        final String sql = "SELECT enroll_id,student_id,status,count(id) as ct FROM enroll_student_lesson where enroll_id in(:enrollIds ) group by enroll_id,status";
        Map<String, Object> params = Maps.newHashMap();
        params.put("enrollIds", enrollIds);
        List<EnrollStudentLessonStatisticsDto> result = this.getNamedJdbcTemplate().query(sql, params, new RowMapper<EnrollStudentLessonStatisticsDto>() {

            @Override
            public EnrollStudentLessonStatisticsDto mapRow(ResultSet rs, int rowNum) throws SQLException {
                Long enrollId = rs.getLong("enroll_id");
                Long studentId = rs.getLong("student_id");
                Integer status = rs.getInt("status");
                // The per-group row count is read into the DTO but plays no part in choosing
                // students.
                int ct = rs.getInt("ct");
                return new EnrollStudentLessonStatisticsDto(enrollId, studentId, status, ct);
            }
        });

        if (CollectionUtils.isNotEmpty(result)) {
            Map<Long, Set<Integer>> excludeIds = Maps.newHashMap();
            for (EnrollStudentLessonStatisticsDto dto : result) {
                Long studentId = dto.getStudentId();
                Integer status = dto.getStatus();
                if (excludeIds.containsKey(studentId)) {
                    excludeIds.get(studentId).add(status);
                } else {
                    Set<Integer> sts = Sets.newHashSet();
                    sts.add(status);
                    excludeIds.put(studentId, sts);
                }
            }
            // A student qualifies only when the merged status set has exactly one member and it is
            // UN_LOCK.
            for (Long studentId : excludeIds.keySet()) {
                Set<Integer> sts = excludeIds.get(studentId);
                if (sts.size() == NumberUtils.INTEGER_ONE && sts.contains(StudentLessonStatus.UN_LOCK.getStatus())) {
                    studentIds.add(studentId);
                }
            }
        }
        return studentIds;
    }

    @Override
    public Double getConsumPriceByEnrollId(Long enrollId) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("enrollId", enrollId);
        builder.eq("status", StudentLessonStatus.CONSUM.getStatus());
        builder.sum("consumPrice");
        Long consumPrice = queryForObject(builder, Long.class);
        if (consumPrice != null && consumPrice > 0) {
            return BaseUtils.divided(consumPrice, BizConf.ONE_YUAN_TO_FEN, 2);
        }
        return NumberUtils.DOUBLE_ZERO;
    }

    @Override
    public List<EnrollStudentLesson> getEnrollInClassLessons(Set<Long> courseDetailIds) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.in("classCourseDetailId", courseDetailIds);
        builder.desc("joinTime");
        return queryList(builder);
    }

    @Override
    public Map<Long, Integer> getConsumLessonCountOfCourse(final long studentId, Collection<Long> courseIds,
            Collection<Integer> statuses) {
        final Map<String, Object> params = Maps.newHashMap();
        final StringBuffer sql = new StringBuffer();
        sql.append("select course_id as courseId, count(id) as count from enroll_student_lesson where");
        sql.append(" course_id in(:courseIds )");
        sql.append(" and student_id =:studentId");
        params.put("studentId", studentId);
        if (CollectionUtils.isNotEmpty(statuses)) {
            sql.append(" and status in(:statuses)");
            params.put("statuses", statuses);
        }
        // Grouping by the courseId alias gives one count per course. Each batch call then puts its
        // own collection under courseIds.
        sql.append(" group by courseId");
        MapBatchQueryTemplate<Long, Long, Integer> query = new MapBatchQueryTemplate<Long, Long, Integer>();
        Map<Long, Integer> countMap = query.batchQuery(courseIds, new BatchQueryCallback<Long, Map<Long, Integer>>() {
            @Override
            public Map<Long, Integer> doQuery(Collection<Long> querySet) {
                params.put("courseIds", querySet);
                Map<Long, Integer> classCountMap = getNamedJdbcTemplate().query(sql.toString(), params,
                        new ResultSetExtractor<Map<Long, Integer>>() {
                            @Override
                            public Map<Long, Integer> extractData(ResultSet rs) throws SQLException,
                                    DataAccessException {
                                Map<Long, Integer> map = Maps.newHashMap();
                                while (rs.next()) {
                                    if (map.get(rs.getLong("courseId")) == null) {
                                        map.put(rs.getLong("courseId"), rs.getInt("count"));
                                    }
                                }
                                return map;
                            }
                        });
                return classCountMap;
            }
        });
        return countMap;
    }

    @Override
    public Map<Long, Integer> getConsumLessonsBySubTypeId(Long enrollId, Long courseId) {
        String sql = "select sub_type_id, sub_type_name, count(id) as t from enroll_student_lesson where enroll_id=:enrollId and course_id=:courseId and status="
                + StudentLessonStatus.CONSUM.getStatus() + " group by sub_type_id";
        Map<String, Object> params = Maps.newHashMap();
        params.put("enrollId", enrollId);
        params.put("courseId", courseId);
        Map<Long, Integer> map = getNamedJdbcTemplate().query(sql.toString(), params,
                new ResultSetExtractor<Map<Long, Integer>>() {
                    @Override
                    public Map<Long, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<Long, Integer> map = Maps.newHashMap();
                        while (rs.next()) {
                            // getLong returns 0 for SQL NULL, so rows with a missing or
                            // non-positive sub type are left out of the map.
                            Long subTypeId = rs.getLong("sub_type_id");
                            if (subTypeId != null && subTypeId > 0L) {
                                Integer count = rs.getInt("t");
                                map.put(subTypeId, count);
                            }
                        }
                        return map;
                    }
                });
        return map;
    }

    @Override
    public Map<Long, Integer> getLessonCountByStudentIds(Set<Long> studentIds, Collection<Integer> statuses) {
        String sql = "select student_id as studentId, count(id) as cnt from enroll_student_lesson where student_id in(:studentIds) and status in(:statuses) group by studentId";
        Map<String, Object> params = Maps.newHashMap();
        params.put("studentIds", studentIds);
        params.put("statuses", statuses);
        Map<Long, Integer> map = getNamedJdbcTemplate().query(sql.toString(), params,
                new ResultSetExtractor<Map<Long, Integer>>() {
                    @Override
                    public Map<Long, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<Long, Integer> map = Maps.newHashMap();
                        while (rs.next()) {
                            map.put(rs.getLong("studentId"), rs.getInt("cnt"));
                        }
                        return map;
                    }
                });
        return map;
    }

    @Override
    public int getStudentClassLessonCount(Long studentId, Long classId, Long classCourseId, Integer joinType) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("classCourseDetailId", classCourseId);
        builder.eq("studentId", studentId);
        builder.eq("classId", classId);
        if (joinType != null) {
            builder.eq("joinType", joinType);
        }
        builder.count("id");
        Integer count = this.queryForObject(builder, Integer.class);
        return count == null ? 0 : count.intValue();
    }

    @Override
    public int getClassLessonStuentCount(Long classCourseId, Collection<Integer> joinTypes) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        builder.eq("classCourseDetailId", classCourseId);
        if (CollectionUtils.isNotEmpty(joinTypes)) {
            builder.in("joinType", joinTypes);
        }
        builder.distinctCount("studentId");
        Integer count = this.queryForObject(builder, Integer.class);
        return count == null ? 0 : count.intValue();
    }

    @Override
    public void unlockEnrollStudentLessons(Collection<Long> ids) {
        if (CollectionUtils.isNotEmpty(ids)) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("id", ids);
            params.put("classId", NumberUtils.LONG_ZERO);
            params.put("className", "");
            params.put("classCourseDetailId", 0L);
            params.put("status", StudentLessonStatus.UN_LOCK.getStatus());
            params.put("joinTime", null);
            this.update(params, "classId", "className", "classCourseDetailId", "status", "joinTime");
        }
    }

    @Override
    public List<LessonStudentStatReportDetail> queryStudentUncomsuStat(Collection<Long> studentIds, Collection<Integer> status, Collection<Integer> joinTypes) {
        String sql = "SELECT student_id,count(id) as c,sum(consum_price) as s FROM enroll_student_lesson where student_id in (:studentIds) and status in (:status) and join_type in (:joinTypes) group by student_id";
        Map<String, Object> params = Maps.newHashMap();
        params.put("studentIds", studentIds);
        params.put("status", status);
        params.put("joinTypes", joinTypes);
        SqlRowSet rs = getNamedJdbcTemplate().queryForRowSet(sql, params);
        List<LessonStudentStatReportDetail> result = Lists.newArrayList();
        LessonStudentStatReportDetail item = null;
        while (rs.next()) {
            long studentId = rs.getLong("student_id");
            int lessonCount = rs.getInt("c");
            long unconsumPrice = rs.getLong("s");
            item = new LessonStudentStatReportDetail();
            item.setLessonCount(lessonCount);
            item.setStudentId(studentId);
            item.setUnconsumPrice(unconsumPrice);
            result.add(item);
        }
        return result;
    }

    @Override
    public List<LessonStudentStatReportDetail> queryStudentUncomsuStat(Collection<Integer> status, Collection<Integer> joinTypes) {
        String sql = "SELECT student_id,count(id) as c,sum(consum_price) as s FROM enroll_student_lesson where status in (:status) and join_type in (:joinTypes) group by student_id";
        Map<String, Object> params = Maps.newHashMap();
        params.put("status", status);
        params.put("joinTypes", joinTypes);
        SqlRowSet rs = getNamedJdbcTemplate().queryForRowSet(sql, params);
        List<LessonStudentStatReportDetail> result = Lists.newArrayList();
        LessonStudentStatReportDetail item = null;
        while (rs.next()) {
            long studentId = rs.getLong("student_id");
            int lessonCount = rs.getInt("c");
            long unconsumPrice = rs.getLong("s");
            item = new LessonStudentStatReportDetail();
            item.setLessonCount(lessonCount);
            item.setStudentId(studentId);
            item.setUnconsumPrice(unconsumPrice);
            result.add(item);
        }
        return result;
    }

    @Override
    public List<LessonStudentStatReportDetail> queryStudentUncomsuDetail(Collection<Long> studentIds,
            Collection<Integer> status, Collection<Integer> joinTypes, PageDto pageDto) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        if (CollectionUtils.isNotEmpty(studentIds)) {
            builder.in("studentId", studentIds);
        }
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        }
        if (CollectionUtils.isNotEmpty(joinTypes)) {
            builder.in("joinType", joinTypes);
        }
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        builder.group("studentId");
        builder.count("id", "lessonCount");
        builder.sum("consumPrice", "unconsumPrice");
        builder.select("studentId");
        List<Map<String, Object>> result = query2ListMap(builder);
        List<LessonStudentStatReportDetail> data = Lists.newArrayList();
        LessonStudentStatReportDetail item = null;
        for (Map<String, Object> subMap : result) {
            Number studentId = (Number) subMap.get("studentId");
            Number lessonCount = (Number) subMap.get("lessonCount");
            Number unconsumPrice = (Number) subMap.get("unconsumPrice");
            // Aggregates come back as Number, so longValue and intValue convert whatever numeric
            // type the driver returns.
            item = new LessonStudentStatReportDetail(studentId.longValue(), lessonCount.intValue(), unconsumPrice.longValue());
            data.add(item);
        }
        return data;
    }
    
    @Override
    public int queryStudentUncomsuDetailCount(Collection<Long> studentIds,
            Collection<Integer> status, Collection<Integer> joinTypes) {
        SingleSqlBuilder<EnrollStudentLesson> builder = createSqlBuilder();
        if (CollectionUtils.isNotEmpty(studentIds)) {
            builder.in("studentId", studentIds);
        }
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        }
        if (CollectionUtils.isNotEmpty(joinTypes)) {
            builder.in("joinType", joinTypes);
        }
        builder.group("studentId");
        builder.count("id", "lessonCount");
        builder.sum("consumPrice", "unconsumPrice");
        builder.select("studentId");
        List<Map<String, Object>> result = query2ListMap(builder);
        return CollectionUtils.isNotEmpty(result) ? result.size() : NumberUtils.INTEGER_ZERO;
    }
}
