/*
 * Declares BackLog queries: per-user counts in a notice-time window, listings by id and expiry
 * window, per-target listings joined through back_log_user_list, and moving link entries from one
 * clue id to another.
 */
package com.ixtavan.wedo.dal.system.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.system.po.BackLog;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface BackLogDao extends CommonDao<BackLog> {

    /**
     * Returns a map from user id to log count; at least one of startTime and endTime must be
     * non-null.
     */
    public Map<Long, Long> getUserLogCount(Date startTime, Date endTime, Integer status, Collection<Long> userIds);
    
    /**
     * 获取指定时间段内的日志
     */
    public List<BackLog> getNoticeBackLogList(Collection<Long> ids, Date startTime, Date endTime);
    
    /**
     * 获取指定用户的有效日志
     */
    public List<BackLog> getNoticeBackLogByTarget(Integer type, long target);

    /**
     * 获取指定用户的有效日志的最近一条日志
     */
    public BackLog getRecentBackLog(int type, long targetId);
    
    /**
     * 把旧线索的日志转移到新线索上去
     */
    public void transferBackLogToClue(long sourceClueId, long targetClueId);
}
