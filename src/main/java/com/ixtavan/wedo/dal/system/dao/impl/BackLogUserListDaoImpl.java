/*
 * Implements BackLogUserListDao with the sqlbuilder, filtering link rows by user ids or by back
 * log ids, and optionally by type and userRole.
 */
package com.ixtavan.wedo.dal.system.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.system.dao.BackLogUserListDao;
import com.ixtavan.wedo.dal.system.po.BackLogUserList;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class BackLogUserListDaoImpl extends JdbcTemplateDaoSupport<BackLogUserList> implements BackLogUserListDao {

	@Override
	public List<BackLogUserList> getBackLogByUserIds(Collection<Long> userIds, int type) {
		SingleSqlBuilder<BackLogUserList> builder = createSqlBuilder();
		builder.in("userId", userIds);
		// Type is always applied here, unlike the back log id lookups, where it is optional.
		builder.eq("type", type);
		return this.queryList(builder);
	}

	@Override
    public List<BackLogUserList> getBackLogByBids(Collection<Long> backLogIds, Integer type) {
        SingleSqlBuilder<BackLogUserList> builder = createSqlBuilder();
        builder.in("backLogId", backLogIds);
        // A null or negative type drops the type filter, so e.g. -1 returns links of every type
        // for the given back logs.
        if (type != null && type >= 0)
            builder.eq("type", type);
        return this.queryList(builder);
    }

    @Override
    public List<BackLogUserList> getBackLogByBids(Collection<Long> backLogIds, Integer type, Integer userRole) {
        SingleSqlBuilder<BackLogUserList> builder = createSqlBuilder();
        builder.in("backLogId", backLogIds);
        if (type != null && type >= 0)
            builder.eq("type", type);
        // A null userRole keeps links of every role; type follows the same rule as the
        // two-argument overload.
        if (userRole != null)
            builder.eq("userRole", userRole);
        return this.queryList(builder);
    }
}
