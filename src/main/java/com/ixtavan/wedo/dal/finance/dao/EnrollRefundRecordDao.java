/*
 * Declares one paged refund search over EnrollRefundRecord, filtered by student name or id, class
 * id, a start and end time given as Long, and three status or type codes.
 */
package com.ixtavan.wedo.dal.finance.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.finance.po.EnrollRefundRecord;

import java.util.List;

public interface EnrollRefundRecordDao extends CommonDao<EnrollRefundRecord> {

    
    List<EnrollRefundRecord> searchRefund(String studentName, Long startTime, Long endTime, Integer status,
            Integer type, Integer refundStatus, Long studentId, Long classId, PageDto pageDto);

}
