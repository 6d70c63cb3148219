/*
 * Keeps the org_lesson_conflict table, whose rows hold a lesson's time span together with its
 * teacher, room and class, and finds or counts rows whose spans overlap a proposed interval. Some
 * queries go through the inherited builder helpers (createSqlBuilder, queryList, queryForObject),
 * others build named-parameter SQL by hand and run it on getNamedJdbcTemplate. The same
 * three-branch overlap test appears in both styles and must be kept in step. Rows are written by
 * the batched insert and removed through the inherited delByCondition, keyed by lesson id.
 */
package com.ixtavan.wedo.dal.schedule.dao.impl;

import com.ixtavan.tianxiao.consants.DataStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.SQLOperator;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.AndExp;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.GeExp;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.GtExp;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.LeExp;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.LtExp;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.dal.schedule.dao.OrgLessonConflictDao;
import com.ixtavan.wedo.dal.schedule.po.OrgLessonConflict;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class OrgLessonConflictDaoImpl extends JdbcTemplateDaoSupport<OrgLessonConflict> implements OrgLessonConflictDao {

    private static final Logger log = LoggerFactory.getLogger(OrgLessonConflictDaoImpl.class);

    /**
     * Shared SQL prefixes; count ends with "where " so callers must append a condition before
     * running it.
     */
    private static final String update = "update org_lesson_conflict set ";
    private static final String count = "select count(id) from org_lesson_conflict where ";
    /**
     * Named parameters here must match the map keys built in saveOrgLessonConflicts; id is not
     * among the inserted columns.
     */
    private static final String insert = "insert into org_lesson_conflict (lesson_id,teacher_id,room_id,start_time,end_time,del_status,class_Id) values (:lessonId,:teacherId,:roomId,:startTime,:endTime,:delStatus,:classId)";

    @Override
    public boolean updateLessonConflictByCondition(Map<String, Object> filed, Map<String, Object> condtion) {


        // Builds SQL such as "update org_lesson_conflict set status = :status where status =
        // :status_0"; condition keys get an index suffix so a column used in both set and where
        // binds two distinct parameters.
        StringBuilder sb = new StringBuilder(update);
        Map<String, Object> params = Maps.newHashMap();

        // An empty field map or an empty condition map throws, so an update is never run without a
        // where clause.
        if (filed.size() > 0) {
            for (Map.Entry<String, Object> entry : filed.entrySet()) {
                sb.append(entry.getKey() + " = :" + entry.getKey() + ",");
            }
            // Drops the trailing comma left by the loop.
            sb.deleteCharAt(sb.length() - 1);

            params.putAll(filed);

            if (condtion.size() > 0) {
                sb.append(" where ");
                int index = 0;
                for (Map.Entry<String, Object> entry : condtion.entrySet()) {
                    String conditionField = entry.getKey() + "_" + index;
                    sb.append(entry.getKey() + " = :" + conditionField + " and ");
                    index++;
                    params.put(conditionField, entry.getValue());
                }
                // Removes "and " from the final " and ", leaving only a trailing space.
                sb.delete(sb.length() - 4, sb.length());

                log.info("updateLessonConflictByCondition sql:" + sb.toString() + ", params:" + params);

                // True when at least one row was changed.
                return this.getNamedJdbcTemplate().update(sb.toString(), params) > 0;
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "需要传入条件字段");
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "需要传入更新的字段");
        }
    }

    @Override
    public List<OrgLessonConflict> queryTeacherLessonConflict(Collection<Long> teacherIds, Date startTime, Date endTime, Long lessonId, PageDto pageDto) {
        SingleSqlBuilder<OrgLessonConflict> sqlBuilder = createSqlBuilder();
        sqlBuilder.in("teacherId", teacherIds);
        
        // Overlap with the proposed [startTime, endTime): a row starts inside it, ends inside it,
        // or encloses it. For 10:00–11:00, a row 09:30–10:30 matches the second branch,
        // 09:00–12:00 the third, but 11:00–12:00 matches none, so back-to-back lessons do not
        // conflict.
        GeExp startGe = new GeExp("start_time", startTime, SQLOperator.GE);
        LtExp startLt = new LtExp("start_time", endTime, SQLOperator.LT);
        GtExp endGt = new GtExp("end_time", startTime, SQLOperator.GT);
        LeExp endLe = new LeExp("end_time", endTime, SQLOperator.LE);
        LtExp startLtStartTime = new LtExp("start_time", startTime, SQLOperator.LT);
        GtExp endGtEndTime = new GtExp("end_time", endTime, SQLOperator.GT);

        AndExp startAndExp = new AndExp(startGe, startLt);
        AndExp endAndExp = new AndExp(endGt, endLe);
        AndExp startEnd = new AndExp(startLtStartTime, endGtEndTime);

        sqlBuilder.or(startAndExp, endAndExp, startEnd);
        sqlBuilder.eq("del_status", DataStatus.NORMAL.getValue());
        // A positive lessonId leaves out that lesson's own rows, so moving a lesson is not
        // reported as clashing with itself.
        if(lessonId != null && lessonId > 0) {
        	sqlBuilder.ne("lesson_id", lessonId);
        }
        // Rows come back by start time, limited to the page in pageDto.
        sqlBuilder.asc("start_time");
        sqlBuilder.setPage(pageDto);
        return queryList(sqlBuilder);
    }

    @Override
    public List<OrgLessonConflict> queryRoomLessonConflict(Long roomId, Date startTime, Date endTime, Long lessonId, PageDto pageDto) {
        SingleSqlBuilder<OrgLessonConflict> sqlBuilder = createSqlBuilder();
        // Same overlap test as the teacher query, filtered by a single room instead of a set of
        // teachers.
        sqlBuilder.eq("room_id", roomId);
        
        GeExp startGe = new GeExp("start_time", startTime, SQLOperator.GE);
        LtExp startLt = new LtExp("start_time", endTime, SQLOperator.LT);
        GtExp endGt = new GtExp("end_time", startTime, SQLOperator.GT);
        LeExp endLe = new LeExp("end_time", endTime, SQLOperator.LE);
        LtExp startLtStartTime = new LtExp("start_time", startTime, SQLOperator.LT);
        GtExp endGtEndTime = new GtExp("end_time", endTime, SQLOperator.GT);

        AndExp startAndExp = new AndExp(startGe, startLt);
        AndExp endAndExp = new AndExp(endGt, endLe);
        AndExp startEnd = new AndExp(startLtStartTime, endGtEndTime);

        sqlBuilder.or(startAndExp, endAndExp, startEnd);
        sqlBuilder.eq("del_status", DataStatus.NORMAL.getValue());
        if(lessonId != null && lessonId > 0) {
        	sqlBuilder.ne("lesson_id", lessonId);
        }
        sqlBuilder.asc("start_time");
        sqlBuilder.setPage(pageDto);
        return queryList(sqlBuilder);
    }

    @Override
    public List<OrgLessonConflict> queryConfilctByTeacherIds(List<Long> teacherIds) {
        SingleSqlBuilder<OrgLessonConflict> builder = createSqlBuilder();
        // A null or empty id list drops the filter and returns every undeleted row.
        if (CollectionUtils.isNotEmpty(teacherIds)) {
            builder.in("teacher_id", teacherIds);
        }
        builder.eq("del_status", DataStatus.NORMAL.getValue());

        return this.queryList(builder);
    }

    @Override
    public List<OrgLessonConflict> queryConfilctByClassRoomIds(List<Long> classRoomIds) {
        SingleSqlBuilder<OrgLessonConflict> builder = createSqlBuilder();
        // As with teachers, no room ids means no room filter.
        if (CollectionUtils.isNotEmpty(classRoomIds)) {
            builder.in("room_id", classRoomIds);
        }
        builder.eq("del_status", DataStatus.NORMAL.getValue());
        return this.queryList(builder);
    }

	@Override
	public int queryTeacherConflictNum(Collection<Long> teacherIds, Date startTime, Date endTime, Long lessonId) {
		StringBuilder sb = new StringBuilder(count);
		// Hand-written form of the overlap test used by the builder queries; the normal del_status
		// value is concatenated as a literal rather than bound.
		sb.append(" teacher_id in (:teacherIds) and ((start_time >= :startTime and start_time < :endTime) "
				+ "or (end_time > :startTime and end_time <= :endTime) or (start_time < :startTime and end_time > :endTime)) and del_status="
				+ DataStatus.NORMAL.getValue());

		Map<String, Object> params = Maps.newHashMap();
		params.put("teacherIds", teacherIds);
		params.put("startTime", startTime);
		params.put("endTime", endTime);
		// Same self-exclusion as the list queries, so a count for an existing lesson ignores its
		// own rows.
		if (lessonId != null && lessonId > 0) {
			sb.append(" and lesson_id != :lessonId ");
			params.put("lessonId", lessonId);
		}
		return this.getNamedJdbcTemplate().queryForObject(sb.toString(), params, Integer.class);
	}

	@Override
	public int queryRoomConflictNum(Long roomId, Date startTime, Date endTime, Long lessonId) {
		StringBuilder sb = new StringBuilder(count);
		// Same overlap condition, restricted to a single room.
		sb.append(" room_id=:roomId and ((start_time >= :startTime and start_time < :endTime) "
				+ "or (end_time > :startTime and end_time <= :endTime) or (start_time < :startTime and end_time > :endTime)) and del_status="
				+ DataStatus.NORMAL.getValue());

		Map<String, Object> params = Maps.newHashMap();
		params.put("roomId", roomId);
		params.put("startTime", startTime);
		params.put("endTime", endTime);
		if (lessonId != null && lessonId > 0) {
			sb.append(" and lesson_id != :lessonId ");
			params.put("lessonId", lessonId);
		}
		return this.getNamedJdbcTemplate().queryForObject(sb.toString(), params, Integer.class);
	}

	@Override
	public void updateDelStatus(Collection<Long> id) {
		Map<String, Object> params = Maps.newHashMap();
		// The collection is bound under the lessonId key, so the values given are matched as
		// lesson ids, not row ids.
		params.put("lessonId", id);
		delByCondition(params);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void saveOrgLessonConflicts(List<OrgLessonConflict> lists) {
		// The batch list is recreated whenever the counter i is 0. With 25000 conflicts it flushes
		// 10000, 10000 and then 5000 rows; an empty input never enters the loop and inserts
		// nothing.
		List<Map<String, Object>> list = null;
		int index = 0;
		int i = 0;
		for (OrgLessonConflict conflict : lists) {
			if (i == 0) {
				list = Lists.newArrayList();
			}
			Map<String, Object> params = Maps.newHashMap();
			// Null teacher or room ids are stored as 0 and a null delStatus as 0, so those columns
			// are never written as null.
			params.put("teacherId", conflict.getTeacherId() == null ? 0L : conflict.getTeacherId());
			params.put("roomId", conflict.getRoomId() == null ? 0L : conflict.getRoomId());
			params.put("lessonId", conflict.getLessonId());
			params.put("startTime", conflict.getStartTime());
			params.put("endTime", conflict.getEndTime());
			params.put("delStatus", conflict.getDelStatus() == null ? 0 : conflict.getDelStatus());
			params.put("classId", conflict.getClassId());
			list.add(params);
			i++;
			index++;
			// insert in batches of 10000 rows, flushing the remainder after the last element
			if (i == 10000 || index == lists.size()) {
				i = 0;
				// batchUpdate takes an array of maps; creating the generic array is what the
				// unchecked suppression covers.
				Map<String, Object>[] map = new Map[list.size()];
				getNamedJdbcTemplate().batchUpdate(insert, list.toArray(map));
			}
		}
	}
	
	@Override
	public List<OrgLessonConflict> queryConflictByLessonId(Long lessonId, PageDto pageDto) {
		SingleSqlBuilder<OrgLessonConflict> builder = createSqlBuilder();
		// No del_status filter here, so deleted rows are returned as well.
		builder.eq("lessonId", lessonId);
		builder.setPage(pageDto);
		return queryList(builder);
	}

	@Override
	public int getUnfinishedLessonByTeacherId(Long teacherId, Date endTime) {
		SingleSqlBuilder<OrgLessonConflict> builder = createSqlBuilder();
		builder.eq("teacherId", teacherId);
		builder.eq("del_status", DataStatus.NORMAL.getValue());
		// A null endTime drops the time bound and counts all of the teacher's undeleted rows.
		if(endTime !=null) {
			// Counts only lessons starting at or after the given time, inclusive.
			builder.ge("startTime", endTime);
		}
		// Turns the builder into a single count(id) query; a null result is reported as 0.
		builder.count("id");
		Integer count = queryForObject(builder, Integer.class);
		return count == null ? 0 : count;
	}

}
