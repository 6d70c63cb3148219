/*
 * Reads and updates class_course_detail rows, which are keyed by class, course, sub-type and
 * number and may carry a lesson id, start and end times and a lesson status. Most lookups build
 * filters with the inherited SingleSqlBuilder and run them through queryList or queryForObject.
 * Grouped counts and batch updates use hand-written SQL on the named JdbcTemplate. cascacheLesson
 * writes lesson data onto rows matched by class, course, sub-type and number.
 * clearRelateFromLesson sets lessonId back to 0, and getClassDetailScheduleInfo counts a row as
 * scheduled only when its lessonId is above zero, so the two agree on what "unscheduled" means.
 * getLastestLesson joins enroll_student_lesson through the positional-parameter JdbcTemplate.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.clazz;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.util.query.BatchQueryCallback;
import com.ixtavan.tianxiao.util.query.MapBatchQueryTemplate;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dto.ClassCourseDetailDto;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.beust.jcommander.internal.Maps;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * The SQL-builder base class typed on ClassCourseDetail supplies createSqlBuilder, queryList,
 * queryForObject, update and getNamedJdbcTemplate, which every method here relies on.
 */
@Repository
public class ClassCourseDetailDaoImpl extends JdbcTemplateDaoSupport<ClassCourseDetail> implements
        ClassCourseDetailDao {

    /**
     * Used by cascacheLesson to record the batch SQL together with its parameter maps.
     */
    private static final Logger log = LoggerFactory.getLogger(ClassCourseDetailDaoImpl.class);

    /**
     * A plain JdbcTemplate with positional "?" parameters, used only by getLastestLesson; the
     * other raw SQL goes through getNamedJdbcTemplate with ":name" parameters.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public List<ClassCourseDetail> getClassCourseDetailByClassId(Long classId, Long courseId) {
        // Filters on both classId and courseId, so the result holds the rows of one course within
        // one class.
        SingleSqlBuilder<ClassCourseDetail> builder = createSqlBuilder();
        builder.eq("classId", classId);
        builder.eq("courseId", courseId);
        return queryList(builder);
    }

    @Override
    public List<ClassCourseDetail> getClassCourseDetailByCourseId(Long courseId, Collection<Integer> statuses) {
        // Both checks throw IllegalArgumentException before any query runs, so an empty status set
        // is rejected rather than matching every row.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(statuses), "statuses is empty");
        Preconditions.checkArgument((null != courseId), "courseId is null");

        SingleSqlBuilder<ClassCourseDetail> builder = createSqlBuilder();
        builder.eq("courseId", courseId);
        builder.in("lessonStatus", statuses);

        return queryList(builder);
    }

    @Override
    public List<ClassCourseDetail> getClassIdsByStatuses(Collection<Integer> statuses) {
        // A null or empty statuses collection is rejected, so this query never runs without a
        // status filter.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(statuses), "statuses is empty");
        SingleSqlBuilder<ClassCourseDetail> builder = createSqlBuilder();

        builder.in("lessonStatus", statuses);
        return queryList(builder);
    }

    /**
     * 根据班ID课程分类查询
     */
    @Override
    public List<ClassCourseDetail> getClassCourseDetailBySubTypeId(Long classId, Long courseId, Long subTypeId,
            Collection<Integer> status) {
        // Only classId always constrains the query; courseId, subTypeId and the status set narrow
        // it only when given, so passing null for all three returns every row of the class.
        SingleSqlBuilder<ClassCourseDetail> builder = createSqlBuilder();
        builder.eq("classId", classId);
        if (null != courseId) {
            builder.eq("courseId", courseId);
        }
        if (null != subTypeId) {
            builder.eq("subTypeId", subTypeId);
        }
        if (CollectionUtils.isNotEmpty(status))
            builder.in("lessonStatus", status);
        return queryList(builder);
    }

    @Override
    public void cascacheLesson(Map<String, ?>[] params) {
        // A null or empty array returns before any logging or database call.
        if (ArrayUtils.isEmpty(params))
            return;
        // Each map in params is one batch entry and must supply all eight named parameters; an
        // entry whose class, course, sub-type and number match no row updates nothing.
        String sql = "update class_course_detail set lesson_id=:lessonId,start_time=:startTime,end_time=:endTime,lesson_status=:lessonStatus"
                + " where  class_id=:classId and course_id=:courseId and sub_type_id=:subTypeId and number=:number ";
        log.info("sql:{} batch update params:{}", sql, params);
        getNamedJdbcTemplate().batchUpdate(sql, params);
    }

    @Override
    public List<ClassCourseDetail> searchClassCourseDetail(Collection<Long> lessonIds, Long classId, Long courseId,
            Long subTypeId) {
        SingleSqlBuilder<ClassCourseDetail> builder = createSqlBuilder();
        // lessonIds narrows the query only when it is non-empty, while classId, courseId and
        // subTypeId are always added as equality conditions.
        if (CollectionUtils.isNotEmpty(lessonIds)) {
            builder.in("lessonId", lessonIds);
        }
        builder.eq("classId", classId);
        builder.eq("courseId", courseId);
        builder.eq("subTypeId", subTypeId);
        return queryList(builder);
    }

    @Override
    public List<ClassCourseDetail> getClassCoruseDetailByLessonIds(Collection<Long> lessonIds) {
        // A null or empty lessonIds collection throws IllegalArgumentException before querying.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(lessonIds), "参数错误");
        SingleSqlBuilder<ClassCourseDetail> builder = createSqlBuilder();
        builder.in("lessonId", lessonIds);
        return queryList(builder);
    }

    @Override
    public void clearRelateFromLesson(List<ClassCourseDetail> lessons) {
        if (CollectionUtils.isNotEmpty(lessons)) {
            // The ids go into a Set, so a detail listed twice is updated only once; a null or
            // empty list skips the update entirely.
            Set<Long> ids = BaseUtils.getPropertiesList(lessons, "id");
            Map<String, Object> params = Maps.newHashMap();
            // lessonId 0 marks the row as unscheduled, because getClassDetailScheduleInfo counts a
            // row as scheduled only when its lessonId is above zero.
            params.put("lessonId", NumberUtils.LONG_ZERO);
            params.put("startTime", null);
            params.put("endTime", null);
            params.put("lessonStatus", LessonStatus.UN_SCHEDULE.getStatus());
            params.put("id", ids);
            // Only the four named fields are written; the id set is passed in the same map under
            // the key "id".
            update(params, new String[] { "lessonId", "startTime", "endTime", "lessonStatus" });
        }
    }

    @Override
    public Map<Long, Map<Long, ClassCourseDetailDto>> getClassDetailScheduleInfo(Long classId,
            Collection<Long> courseIds, Collection<Long> subTypeIds) {
        // Loads every row of the class for the given courses and sub-types, then folds the rows
        // into a map of courseId to subTypeId to one ClassCourseDetailDto of counters.
        SingleSqlBuilder<ClassCourseDetail> builder = createSqlBuilder();
        builder.eq("classId", classId);
        builder.in("courseId", courseIds);
        builder.in("subTypeId", subTypeIds);
        List<ClassCourseDetail> result = queryList(builder);
        // Example: for course 5, sub-type 7 with rows (lessonId 0), (lessonId 11, CONSUMED),
        // (lessonId 12, other status), the first row creates the course map with unscheduled 1.
        // The next two rows bring the totals to total 3, scheduled 2, consumed 1 and unscheduled
        // 1, with unScheduleDetails [row1] and unconsumDetails [row1, row3].
        Map<Long, Map<Long, ClassCourseDetailDto>> data = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(result)) {
            for (ClassCourseDetail detail : result) {
                Long courseId = detail.getCourseId();
                Long subTypeId = detail.getSubTypeId();
                Long lessonId = detail.getLessonId();
                int status = detail.getLessonStatus();
                // There are three branches: a course not seen yet, a sub-type not seen yet in a
                // known course, and a known sub-type. Only the first two allocate the DTO and its
                // lists, which the third then increments and appends to.
                if (data.containsKey(courseId)) {
                    Map<Long, ClassCourseDetailDto> subMap = data.get(courseId);
                    if (subMap.containsKey(subTypeId)) {
                        ClassCourseDetailDto dto = subMap.get(subTypeId);
                        dto.setTotalLessons(dto.getTotalLessons() + 1);
                        // A row counts as scheduled when its lessonId is non-null and above zero;
                        // an unscheduled row is added to both unScheduleDetails and
                        // unconsumDetails.
                        if (lessonId != null && lessonId > NumberUtils.LONG_ZERO) {
                            dto.setScheduledLessons(dto.getScheduledLessons() + 1);
                            if (status == LessonStatus.CONSUMED.getStatus()) {
                                dto.setConsumLessons(dto.getConsumLessons() + 1);
                            } else {
                                // 未消课
                                dto.getUnconsumDetails().add(detail);
                            }
                        } else {
                            dto.setUnScheduledLesson(dto.getUnScheduledLesson() + 1);
                            // 未排课信息加入
                            dto.getUnScheduleDetails().add(detail);
                            // 未消课
                            dto.getUnconsumDetails().add(detail);
                        }
                    } else {
                        // Every counter and both lists are set on creation, so later rows for this
                        // sub-type can increment and append without null checks.
                        ClassCourseDetailDto dto = new ClassCourseDetailDto();
                        dto.setTotalLessons(NumberUtils.INTEGER_ONE);
                        if (lessonId != null && lessonId > NumberUtils.LONG_ZERO) {
                            dto.setScheduledLessons(NumberUtils.INTEGER_ONE);
                            if (status == LessonStatus.CONSUMED.getStatus()) {
                                dto.setUnconsumDetails(Lists.<ClassCourseDetail> newArrayList());
                                dto.setUnScheduleDetails(Lists.<ClassCourseDetail> newArrayList());
                                dto.setConsumLessons(NumberUtils.INTEGER_ONE);
                            } else {
                                dto.setUnconsumDetails(Lists.newArrayList(detail));
                                dto.setUnScheduleDetails(Lists.<ClassCourseDetail> newArrayList());
                                dto.setConsumLessons(NumberUtils.INTEGER_ZERO);
                            }
                            dto.setUnScheduledLesson(NumberUtils.INTEGER_ZERO);
                        } else {
                            dto.setUnScheduledLesson(NumberUtils.INTEGER_ONE);
                            dto.setConsumLessons(NumberUtils.INTEGER_ZERO);
                            dto.setScheduledLessons(NumberUtils.INTEGER_ZERO);
                            dto.setUnScheduleDetails(Lists.newArrayList(detail));
                            dto.setUnconsumDetails(Lists.newArrayList(detail));
                        }
                        subMap.put(subTypeId, dto);
                    }
                } else {
                    // The first row of a course builds both the inner map and its first DTO, with
                    // the same counter rules as the sub-type branch above.
                    Map<Long, ClassCourseDetailDto> subMap = Maps.newHashMap();
                    ClassCourseDetailDto dto = new ClassCourseDetailDto();
                    dto.setTotalLessons(NumberUtils.INTEGER_ONE);
                    if (lessonId != null && lessonId > NumberUtils.LONG_ZERO) {
                        dto.setScheduledLessons(NumberUtils.INTEGER_ONE);
                        if (status == LessonStatus.CONSUMED.getStatus()) {
                            dto.setUnconsumDetails(Lists.<ClassCourseDetail> newArrayList());
                            dto.setConsumLessons(NumberUtils.INTEGER_ONE);
                        } else {
                            dto.setUnconsumDetails(Lists.newArrayList(detail));
                            dto.setConsumLessons(NumberUtils.INTEGER_ZERO);
                        }
                        dto.setUnScheduleDetails(Lists.<ClassCourseDetail> newArrayList());
                        dto.setUnScheduledLesson(NumberUtils.INTEGER_ZERO);
                    } else {
                        dto.setUnScheduledLesson(NumberUtils.INTEGER_ONE);
                        dto.setConsumLessons(NumberUtils.INTEGER_ZERO);
                        dto.setScheduledLessons(NumberUtils.INTEGER_ZERO);
                        dto.setUnScheduleDetails(Lists.newArrayList(detail));
                        dto.setUnconsumDetails(Lists.newArrayList(detail));
                    }
                    subMap.put(subTypeId, dto);
                    data.put(courseId, subMap);
                }
            }
        }
        return data;
    }

    @Override
    public int getClassDetailLessonCount(Long classId, Long courseId, Integer lessonStatus) {
        SingleSqlBuilder<ClassCourseDetail> builder = createSqlBuilder();
        builder.eq("classId", classId);
        // A null or non-positive courseId drops the course filter, so the count covers every
        // course of the class.
        if (null != courseId && courseId > NumberUtils.LONG_ZERO) {
            builder.eq("courseId", courseId);
        }
        builder.eq("lessonStatus", lessonStatus);
        // count("id") turns the query into a single scalar; a null result is returned as 0.
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return null == count ? 0 : count;

    }

    @Override
    public Map<Long, Integer> getClassDetailLessonCountOfClass(Set<Long> classIds, Set<Integer> statuses) {
        final Map<String, Object> params = Maps.newHashMap();
        final StringBuffer sql = new StringBuffer();
        // Counts detail rows per class, one result row per class that has at least one match.
        sql.append("select class_id as classId, count(id) as lessonCount from class_course_detail where");
        sql.append(" class_id in(:classIds )");
        // The status filter is added only for a non-empty set; otherwise rows of every status are
        // counted.
        if (CollectionUtils.isNotEmpty(statuses)) {
            sql.append(" and lesson_status in(:statuses)");
            params.put("statuses", statuses);
        }
        sql.append(" group by classId");
        MapBatchQueryTemplate<Long, Long, Integer> query = new MapBatchQueryTemplate<>();
        // The batch template hands class ids to doQuery in sub-collections, and each call runs the
        // same SQL.
        Map<Long, Integer> classMap = query.batchQuery(classIds, new BatchQueryCallback<Long, Map<Long, Integer>>() {
            @Override
            public Map<Long, Integer> doQuery(Collection<Long> querySet) {
                // The shared params map is rebound to the current sub-collection on each call,
                // while the statuses binding set above stays in place.
                params.put("classIds", querySet);
                Map<Long, Integer> classTmpMap = getNamedJdbcTemplate().query(sql.toString(), params,
                        new ResultSetExtractor<Map<Long, Integer>>() {
                            @Override
                            public Map<Long, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                                Map<Long, Integer> map = Maps.newHashMap();
                                while (rs.next()) {
                                    // Classes with no matching rows produce no group, so they are
                                    // absent from the returned map rather than mapped to 0.
                                    map.put(rs.getLong("classId"), rs.getInt("lessonCount"));
                                }
                                return map;

                            }
                        });
                return classTmpMap;
            }
        });
        return classMap;
    }

    @Override
    public int getLessonCountBySubTypeId(Long classId, Long courseId, Long subTypeId) {
        SingleSqlBuilder<ClassCourseDetail> builder = createSqlBuilder();
        builder.eq("classId", classId);
        builder.eq("courseId", courseId);
        builder.eq("subTypeId", subTypeId);
        // Counts the rows for one class, course and sub-type; a null result is returned as 0.
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return null == count ? 0 : count;
    }

    @Override
    public Long getLastestLesson(Long studentId, String time) {
        // Takes the earliest start_time at or after time among the details that have an
        // enroll_student_lesson row of the student; time is bound as a string.
        String sql = "select cc.lesson_id from class_course_detail cc, enroll_student_lesson es where cc.id=es.class_course_detail_id and es.student_id=? and cc.start_time>=? order by cc.start_time asc limit 1";

        // No matching row gives null.
        List<Long> lessonIds = jdbcTemplate.query(sql, new Object[] { studentId, time }, new RowMapper<Long>() {

            @Override
            public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
                // getLong returns 0 when lesson_id is SQL NULL.
                return rs.getLong(1);
            }
        });

        // The SQL limits the result to one row, so this returns that row's lesson id or null when
        // nothing matched.
        return lessonIds.isEmpty() ? null : lessonIds.get(0);
    }

    private static final String BATCH_UPDATE = "update class_course_detail set lesson_id=0, start_time=null, "
            + "end_time=null where id=?";
}
