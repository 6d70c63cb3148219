/*
 * Declares data access for audit records: a filtered, paged list query and lookups by target id,
 * including delay-follow-time records for a target.
 */
package com.ixtavan.wedo.dal.message.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.message.po.AuditRecord;

import java.util.Collection;
import java.util.List;

public interface AuditRecordDao extends CommonDao<AuditRecord> {

    List<AuditRecord> queryAuditRecord(Collection<Long> userIds, Integer applyType, Integer auditStatus, Integer type,
            PageDto pageDto);

    List<AuditRecord> queryDelayFowllowTimeRecord(Long targetId, Long adviserId, Collection<Integer> status);

    /**
     * Returns at most one record.
     */
    AuditRecord queryLastDelayFowllowTimeRecord(Long targetId, Integer status);
    
    AuditRecord queryByTargetId(Long targetId);
}
