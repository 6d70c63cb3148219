/*
 * Reads schedule time slots through the shared SQL builder: each method creates a fresh builder,
 * adds conditions and runs queryList on it. Both queries keep only rows whose isDel equals the
 * normal delete status, so soft-deleted slots never appear.
 */
package com.ixtavan.wedo.dal.system.dao.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.system.dao.ScheduleTimeDao;
import com.ixtavan.wedo.dal.system.po.ScheduleTime;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class ScheduleTimeDaoImpl extends JdbcTemplateDaoSupport<ScheduleTime> implements ScheduleTimeDao {

    @Override
    public List<ScheduleTime> getAllScheduleTime(PageDto pageDto) {
        SingleSqlBuilder<ScheduleTime> builder = createSqlBuilder();
        // Null pageDto returns every non-deleted slot.
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        // Ordered by startTime, with ties broken by endTime.
        builder.asc(new String[] { "startTime", "endTime" });
        return queryList(builder);
    }

    @Override
    public List<ScheduleTime> getScheduleTimeExcludeIds(Set<Long> excludeIds) {
        SingleSqlBuilder<ScheduleTime> builder = createSqlBuilder();
        // Unlike getAllScheduleTime, no ordering or paging is applied, so the order is whatever
        // the database returns.
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        if (CollectionUtils.isNotEmpty(excludeIds)) {
            // Only a non-empty set adds the not-in condition; for example, {3, 7} drops the slots
            // with ids 3 and 7.
            builder.notin("id", excludeIds);
        }
        return queryList(builder);
    }
}
