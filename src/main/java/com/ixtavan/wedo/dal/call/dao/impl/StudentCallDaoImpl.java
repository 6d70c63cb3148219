/*
 * Runs the call-record queries against the student_call table. The sync list and the sync count
 * build the same filter: call sid present, recording requested, and state WAIT, CALLED or SUCC, or
 * COMPLETED with isRL equal to 1. A caller can page the list using the count, so the two filter
 * blocks must be changed together. The call listing filters by creator ids and a call-time range
 * taken from a loosely typed map.
 */
package com.ixtavan.wedo.dal.call.dao.impl;

import static com.ixtavan.tianxiao.sqlbuilder.util.Expressions.and;
import static com.ixtavan.tianxiao.sqlbuilder.util.Expressions.eq;
import static com.ixtavan.tianxiao.sqlbuilder.util.Expressions.or;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.enums.CallState;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.call.dao.StudentCallDao;
import com.ixtavan.wedo.dal.call.po.StudentCall;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Repository;

@Repository
public class StudentCallDaoImpl extends JdbcTemplateDaoSupport<StudentCall> implements StudentCallDao {

    @Override
    public StudentCall getByCallSid(String callSid, String... properties) {
        SingleSqlBuilder<StudentCall> sqlBuilder = createSqlBuilder(properties);
        sqlBuilder.eq("callSid", callSid);
        return uniqueResult(sqlBuilder);
    }

    @Override
    public List<StudentCall> getSyncCallList(PageDto page, String... properties) {
        SingleSqlBuilder<StudentCall> sqlBuilder = createSqlBuilder(properties);
        sqlBuilder.isNotNull("callSid");
        sqlBuilder.eq("needRecord", NumberUtils.INTEGER_ONE);
        // The first argument nests an or of WAIT, CALLED and SUCC inside another or; the second
        // admits COMPLETED calls only when isRL is 1.
        sqlBuilder.or(or(or(eq("state", CallState.WAIT.getState()), eq("state", CallState.CALLED.getState()),
                eq("state", CallState.SUCC.getState()))), and(eq("state", CallState.COMPLETED.getState()),
                eq("isRL", NumberUtils.INTEGER_ONE)));
        sqlBuilder.setPage(page);
        return queryList(sqlBuilder);
    }

    @Override
    public List<StudentCall> getCallList(Map<String, Object> params, PageDto page) {
        SingleSqlBuilder<StudentCall> sqlBuilder = createSqlBuilder();
        if (params.get("userIds") != null) {
            // The unchecked cast requires the value to be a Set; the element type is not checked
            // here.
            sqlBuilder.in("creatorId", (Set<Long>) params.get("userIds"));
        }
        if (params.get("startTime") != null && params.get("endTime") != null) {
            // Both bounds are epoch milliseconds stored as Long; a value of another type throws
            // ClassCastException. The range filter applies only when both keys are present.
            Date startTime = new Date((Long) params.get("startTime"));
            Date endTime = new Date((Long) params.get("endTime"));
            // Equal bounds widen to a whole day: start and end both at 10:00 on one day become
            // start-of-day to end-of-day. Unequal starts are kept exactly as given.
            if (startTime.getTime() == endTime.getTime()) {
                startTime = DateUtil.getStartOfDay(startTime);
            }
            // The end is moved to the end of its day unconditionally, so calls later on the end
            // date still match.
            endTime = DateUtil.getEndOfDay(endTime);

            sqlBuilder.between("callTime", startTime, endTime);
        }
        sqlBuilder.setPage(page);
        // Newest calls come first within each page.
        sqlBuilder.desc("callTime");
        return queryList(sqlBuilder);
    }

    @Override
    public int getSyncCallCount() {
        SingleSqlBuilder<StudentCall> sqlBuilder = createSqlBuilder();
        sqlBuilder.isNotNull("callSid");
        sqlBuilder.eq("needRecord", NumberUtils.INTEGER_ONE);
        sqlBuilder.or(or(or(eq("state", CallState.WAIT.getState()), eq("state", CallState.CALLED.getState()),
                eq("state", CallState.SUCC.getState()))), and(eq("state", CallState.COMPLETED.getState()),
                eq("isRL", NumberUtils.INTEGER_ONE)));
        sqlBuilder.count("id");
        Integer count = queryForObject(sqlBuilder, Integer.class);
        // A null from queryForObject is reported as a count of 0.
        return count == null ? 0 : count;
    }

}
