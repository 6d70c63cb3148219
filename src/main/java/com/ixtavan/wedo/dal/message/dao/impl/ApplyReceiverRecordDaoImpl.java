/*
 * Implements the audit receiver lookup as a single-table query with two equality filters,
 * returning every matching row.
 */
package com.ixtavan.wedo.dal.message.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.message.dao.AuditReceiverRecordDao;
import com.ixtavan.wedo.dal.message.po.AuditReceiverRecord;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ApplyReceiverRecordDaoImpl extends JdbcTemplateDaoSupport<AuditReceiverRecord> implements AuditReceiverRecordDao {

    @Override
    public List<AuditReceiverRecord> getReceiverReords(long userId, int userRole) {
        SingleSqlBuilder<AuditReceiverRecord> builder = createSqlBuilder();
        builder.eq("userId", userId);
        builder.eq("userRole", userRole);
        return queryList(builder);
    }
}
