/*
 * Declares the data-access contract for operation records. On top of the generic CommonDao
 * operations, it adds one filtered lookup whose criteria come from a search request and a set of
 * user ids, with paging applied only when a page is given.
 */
package com.ixtavan.wedo.dal.oprecord.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.oprecord.dto.SearchOpRecordReq;
import com.ixtavan.wedo.dal.oprecord.po.OpRecord;

import java.util.Collection;
import java.util.List;

public interface OpRecordDao extends CommonDao<OpRecord> {
    /**
     * 根据查询条件获得日志信息
     *
     * @param searchOpRecordReq
     *            操作类型与起止时间
     * @param userIds
     *            为空时不按用户过滤
     * @param pageDto
     *            为 null 时不分页
     * @return List<OpRecord>
     */
    List<OpRecord> getRecordByParams(SearchOpRecordReq searchOpRecordReq,
                                            Collection<Long> userIds,
                                            PageDto pageDto);
}
