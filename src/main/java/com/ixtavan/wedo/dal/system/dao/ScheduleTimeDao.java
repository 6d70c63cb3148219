/*
 * Declares queries over schedule time slots on top of the shared CommonDao operations: one paged
 * listing, and one listing that leaves out given ids.
 */
package com.ixtavan.wedo.dal.system.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.system.po.ScheduleTime;

import java.util.List;
import java.util.Set;

public interface ScheduleTimeDao extends CommonDao<ScheduleTime> {
    
    /**
     * The implementation takes a null pageDto to mean no paging.
     */
    public List<ScheduleTime> getAllScheduleTime(PageDto pageDto);

    /**
     * Null or empty excludeIds returns every live row.
     */
    public List<ScheduleTime> getScheduleTimeExcludeIds(Set<Long> excludeIds);
}
