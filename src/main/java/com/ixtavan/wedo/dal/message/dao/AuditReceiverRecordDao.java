/*
 * Declares data access for audit receiver records, adding one lookup by a long key and role.
 */
package com.ixtavan.wedo.dal.message.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.message.po.AuditReceiverRecord;

import java.util.List;

public interface AuditReceiverRecordDao extends CommonDao<AuditReceiverRecord> {
    public List<AuditReceiverRecord> getReceiverReords(long auditId, int userRole);
}
