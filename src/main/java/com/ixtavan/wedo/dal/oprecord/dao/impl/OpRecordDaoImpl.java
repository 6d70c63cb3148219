/*
 * Implements the operation-record lookup by turning a search request into builder conditions and
 * then handing the builder to queryList. The conditions are an optional type filter, an optional
 * user filter, a createTime range when both bounds are set, and optional paging, with results
 * ordered by createTime descending.
 */
package com.ixtavan.wedo.dal.oprecord.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.oprecord.dao.OpRecordDao;
import com.ixtavan.wedo.dal.oprecord.dto.SearchOpRecordReq;
import com.ixtavan.wedo.dal.oprecord.po.OpRecord;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class OpRecordDaoImpl extends JdbcTemplateDaoSupport<OpRecord> implements OpRecordDao {
    @Override
    public List<OpRecord> getRecordByParams(SearchOpRecordReq params, Collection<Long> userIds, PageDto pageDto) {
        SingleSqlBuilder<OpRecord> SingleSqlBuilder = createSqlBuilder();
        // params must not be null, since its getters are called without a check. A null opType
        // leaves the type column unconstrained.
        if (params.getOpType() != null) {
            SingleSqlBuilder.eq("opType", params.getOpType());
        }
        // CollectionUtils treats null and empty alike, so either one matches records of every user
        // rather than none.
        if (CollectionUtils.isNotEmpty(userIds)) {
            SingleSqlBuilder.in("userId", userIds);
        }

        // Both bounds are required; if only one is set, no time condition is added. The getters
        // supply epoch milliseconds for Date's constructor.
        if (params.getStartTime() != null && params.getEndTime() != null) {
            Date startTime = new Date(params.getStartTime());
            Date endTime = new Date(params.getEndTime());
            // same start and end instant: widen to the whole day
            if (startTime.getTime() == endTime.getTime()) {
                startTime = DateUtil.getStartOfDay(startTime);
            }
            // The end always goes through getEndOfDay, but the start is adjusted only when it
            // equals the end. For example, a 09:00 Monday start with a 09:00 Tuesday end keeps its
            // 09:00 start, and only the end becomes getEndOfDay(Tuesday).
            endTime = DateUtil.getEndOfDay(endTime);

            SingleSqlBuilder.between("createTime", startTime, endTime);
        }

        if (pageDto != null) {
            SingleSqlBuilder.setPage(pageDto);
        }
        // Ordering is added whether or not a page is set, so paged and unpaged results both come
        // back newest first.
        SingleSqlBuilder.desc("createTime");
        return queryList(SingleSqlBuilder);
    }

}
