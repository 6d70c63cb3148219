/*
 * Builds audit record queries with the shared SQL builder: each method starts from a fresh
 * builder, adds equality or IN conditions, then ordering and size limits, and hands it to the
 * inherited queryList or uniqueResult. Optional arguments add a condition only when non-null or
 * non-empty, so leaving them out widens the query.
 */
package com.ixtavan.wedo.dal.message.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.enums.ApplyType;
import com.ixtavan.wedo.dal.message.dao.AuditRecordDao;
import com.ixtavan.wedo.dal.message.po.AuditRecord;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Repository;

@Repository
public class AuditRecordDaoImpl extends JdbcTemplateDaoSupport<AuditRecord> implements AuditRecordDao {

    @Override
    public List<AuditRecord> queryAuditRecord(Collection<Long> userIds, Integer applyType, Integer auditStatus, Integer type,
            PageDto pageDto) {
        SingleSqlBuilder<AuditRecord> builder = createSqlBuilder();
        if (CollectionUtils.isNotEmpty(userIds)) {
            // When userIds is non-empty, type is unboxed and must be non-null; type 0 or 1
            // restricts applyId to userIds, and any other type adds no user filter. A null or
            // empty userIds leaves applyId unfiltered.
            if (type.intValue() == NumberUtils.INTEGER_ZERO.intValue()) {
                builder.in("applyId", userIds);
            } else if (type.intValue() == NumberUtils.INTEGER_ONE.intValue()) {
                builder.in("applyId", userIds);
            }
        }
        if (applyType != null) {
            builder.eq("applyType", applyType);
        }
        if (auditStatus != null) {
            builder.eq("status", auditStatus);
        }
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        // Newest first by createTime; with a null pageDto every match is returned.
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public List<AuditRecord> queryDelayFowllowTimeRecord(Long targetId, Long adviserId, Collection<Integer> status) {
        SingleSqlBuilder<AuditRecord> builder = createSqlBuilder();
        // targetId and adviserId are always applied; a null or empty status collection means any
        // status.
        builder.eq("targetId", targetId);
        builder.eq("adviserId", adviserId);
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        }
        return queryList(builder);
    }

    @Override
    public AuditRecord queryLastDelayFowllowTimeRecord(Long targetId, Integer status) {
        SingleSqlBuilder<AuditRecord> builder = createSqlBuilder();
        builder.eq("targetId", targetId);
        if (status != null) {
            builder.eq("status", status);
        }
        // Only delay-follow-time applications are considered; sorting by auditTime descending and
        // capping at one row yields the most recently audited one.
        builder.eq("applyType", ApplyType.DELAY_FOLLOW_TIME.getType());
        builder.desc("auditTime");
        builder.setMaxSize(1);
        return uniqueResult(builder);
    }

    @Override
    public AuditRecord queryByTargetId(Long targetId) {
        SingleSqlBuilder<AuditRecord> builder = createSqlBuilder();
        builder.eq("targetId", targetId);
        // No ordering is set, so with several records for the target, which one comes back is not
        // fixed.
        builder.setMaxSize(1);
        return uniqueResult(builder);
    }

}
