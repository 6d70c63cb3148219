/*
 * Implements BackLogDao with a mix of the sqlbuilder and hand-written SQL run through the
 * named-parameter JDBC template. Counting and per-target lookups use hand-written SQL because they
 * need grouping or a join from back_log to back_log_user_list, which links each back log to an id
 * under a type. Per-target results are mapped column by column into BackLog, and only rows whose
 * is_del equals DeleteStatus.NORMAL are returned there. transferBackLogToClue rewrites the link
 * table, so later per-target lookups on the target id find the moved logs.
 */
package com.ixtavan.wedo.dal.system.dao.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.system.dao.BackLogDao;
import com.ixtavan.wedo.dal.system.po.BackLog;
import com.beust.jcommander.internal.Lists;
import com.beust.jcommander.internal.Maps;
import com.google.common.base.Preconditions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BackLogDaoImpl extends JdbcTemplateDaoSupport<BackLog> implements BackLogDao {

    @Override
    public Map<Long, Long> getUserLogCount(Date startTime, Date endTime, Integer status, Collection<Long> userIds) {
        // Guava throws IllegalArgumentException when both bounds are null, because the where
        // clause below would otherwise have no condition.
        Preconditions.checkArgument(startTime != null || endTime != null, "startTime and endTime is null");
        Map<String, Object> params = Maps.newHashMap();
        StringBuffer sql = new StringBuffer();
        // The statement ends in where, so a time condition must come first; the precondition
        // guarantees one of the three branches runs, and the optional filters after it begin with
        // and.
        sql.append("select user_id as userId, count(id) as logCount from back_log where");

        // Both bounds give an inclusive between; a single bound gives a strict comparison, e.g.
        // only endTime yields notice_time < :endTime, which leaves out rows exactly at endTime.
        if (startTime != null && endTime != null) {
            sql.append(" notice_time between :startTime and :endTime");
            params.put("startTime", startTime);
            params.put("endTime", endTime);
        } else if (startTime == null && endTime != null) {
            sql.append(" notice_time < :endTime");
            params.put("endTime", endTime);
        } else if (startTime != null && endTime == null) {
            sql.append(" notice_time > :startTime");
            params.put("startTime", startTime);
        }

        // A null status counts logs of every status.
        if (status != null) {
            sql.append(" and status = :status");
            params.put("status", status);
        }

        // A null or empty userIds counts over every user instead of emitting an empty in list.
        if (CollectionUtils.isNotEmpty(userIds)) {
            sql.append(" and user_id in (:userIds )");
            params.put("userIds", userIds);
        }

        // Groups on the userId alias from the select list, giving one result row, and so one map
        // entry, per user.
        sql.append(" group by userId");

        // Collects the grouped rows into a HashMap keyed by user id; users with no matching logs
        // are absent from the map rather than mapped to zero.
        Map<Long, Long> userLogCountMap = getNamedJdbcTemplate().query(sql.toString(), params,
                                                                       new ResultSetExtractor<Map<Long, Long>>() {
                                                                           @Override
                                                                           public Map<Long, Long> extractData(ResultSet rs)
                                                                                   throws SQLException, DataAccessException {
                                                                               Map<Long, Long> map = new HashMap<>();
                                                                               while (rs.next()) {
                                                                                   map.put(rs.getLong("userId"), rs.getLong("logCount"));
                                                                               }
                                                                               return map;
                                                                           }
                                                                       });
        return userLogCountMap;
    }

    @Override
    public List<BackLog> getNoticeBackLogList(Collection<Long> ids, Date startTime, Date endTime) {
        SingleSqlBuilder<BackLog> builder = createSqlBuilder();
        // A null or empty ids means no id filter, so every log expiring in the window is returned;
        // unlike the per-target queries, is_del is not checked here.
        if (CollectionUtils.isNotEmpty(ids)) {
            builder.in("id", ids);
        }
        // 查询时间段
        builder.between("expireTime", startTime, endTime);
        // status排序在前
        builder.asc(new String[] { "status", "expireTime" });
        return queryList(builder);
    }

    @Override
    public List<BackLog> getNoticeBackLogByTarget(Integer type, long target) {
        // The join matches target against back_log_user_list.user_id, not back_log.user_id, and
        // bu.type narrows which kind of link counts.
        StringBuffer sql = new StringBuffer(
                "select bl.* from back_log bl, back_log_user_list bu where bl.id=bu.back_log_id and bu.user_id = :target");
        // Only the enum's normal delete-status value is inlined into the SQL text; the caller's
        // values stay bound parameters.
        sql.append(" and bu.type = :type").append(" and bl.is_del=").append(DeleteStatus.NORMAL.getValue());
        // Earliest expiry first; unlike getRecentBackLog, logs that have already expired are
        // included.
        sql.append(" order by expire_time asc");
        // This empty list is replaced by the query result below.
        List<BackLog> result = Lists.newArrayList();

        Map<String, Object> params = Maps.newHashMap();
        params.put("target", target);
        params.put("type", type);

        // The select returns bl.* only, so the mapper copies back_log columns by name into a new
        // BackLog; setUserId receives back_log.user_id, which can differ from target.
        result = this.getNamedJdbcTemplate().query(sql.toString(), params, new RowMapper<BackLog>() {

            @Override
            public BackLog mapRow(ResultSet rs, int rowNum) throws SQLException {
                BackLog backLog = new BackLog();
                backLog.setContent(rs.getString("content"));
                backLog.setCreateTime(rs.getTimestamp("create_time"));
                backLog.setCreatorId(rs.getLong("creator_id"));
                backLog.setCreatorName(rs.getString("creator_name"));
                backLog.setExpireTime(rs.getTimestamp("expire_time"));
                backLog.setId(rs.getLong("id"));
                backLog.setIsDel(rs.getInt("is_del"));
                backLog.setNoticeTime(rs.getTimestamp("notice_time"));
                backLog.setNoticeType(rs.getInt("notice_type"));
                backLog.setOrigin(rs.getInt("origin"));
                backLog.setPriorityType(rs.getInt("priority_type"));
                backLog.setStatus(rs.getInt("status"));
                backLog.setTitle(rs.getString("title"));
                backLog.setType(rs.getInt("type"));
                backLog.setUserId(rs.getLong("user_id"));
                return backLog;
            }
        });
        return result;
    }

    @Override
    public BackLog getRecentBackLog(int type, long targetId) {
        // Same join and column mapping as getNoticeBackLogByTarget, but keeps only logs whose
        // expire_time is at or after the current time.
        StringBuffer sql = new StringBuffer(
                "select bl.* from back_log bl, back_log_user_list bu where bl.id=bu.back_log_id and bu.user_id = :target");
        sql.append(" and bu.type = :type").append(" and bl.expire_time>=:currTime").append(" and bl.is_del=")
                .append(DeleteStatus.NORMAL.getValue());
        // Ascending expiry with limit 1 picks the soonest-expiring live log, e.g. with expiries in
        // one hour and in two days, the one-hour log is returned.
        sql.append(" order by expire_time asc limit 1");
        Map<String, Object> params = Maps.newHashMap();
        params.put("target", targetId);
        params.put("type", type);
        // The current time comes from the application clock at call time, not from the database
        // clock.
        params.put("currTime", new Date());
        List<BackLog> result = this.getNamedJdbcTemplate().query(sql.toString(), params, new RowMapper<BackLog>() {

            @Override
            public BackLog mapRow(ResultSet rs, int rowNum) throws SQLException {
                BackLog backLog = new BackLog();
                backLog.setContent(rs.getString("content"));
                backLog.setCreateTime(rs.getTimestamp("create_time"));
                backLog.setCreatorId(rs.getLong("creator_id"));
                backLog.setCreatorName(rs.getString("creator_name"));
                backLog.setExpireTime(rs.getTimestamp("expire_time"));
                backLog.setId(rs.getLong("id"));
                backLog.setIsDel(rs.getInt("is_del"));
                backLog.setNoticeTime(rs.getTimestamp("notice_time"));
                backLog.setNoticeType(rs.getInt("notice_type"));
                backLog.setOrigin(rs.getInt("origin"));
                backLog.setPriorityType(rs.getInt("priority_type"));
                backLog.setStatus(rs.getInt("status"));
                backLog.setTitle(rs.getString("title"));
                backLog.setType(rs.getInt("type"));
                backLog.setUserId(rs.getLong("user_id"));
                return backLog;
            }
        });
        // Returns null when no log qualifies, so callers must check for it.
        if (CollectionUtils.isNotEmpty(result)) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public void transferBackLogToClue(long sourceClueId, long targetClueId) {
        StringBuilder sql = new StringBuilder();
        // Moves links from the source clue to the target clue by rewriting user_id on link rows of
        // the clue type; back_log rows themselves are not touched.
        sql.append("update back_log_user_list set user_id=:targetClueId where user_id=:sourceClueId and type=:backLogType");
        Map<String, Object> params = Maps.newHashMap();
        params.put("targetClueId", targetClueId);
        params.put("sourceClueId", sourceClueId);
        // 1: the user list entry refers to a clue
        params.put("backLogType", 1);
        // The affected row count is discarded; a source with no links leaves the table unchanged
        // without an error.
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

}
