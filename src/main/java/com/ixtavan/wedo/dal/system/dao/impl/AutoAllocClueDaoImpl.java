/*
 * Implements AutoAllocClueDao with the sqlbuilder: each method builds a single-table query from
 * entity field names, adds its filters and returns the matching rows through queryList.
 */
package com.ixtavan.wedo.dal.system.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.system.dao.AutoAllocClueDao;
import com.ixtavan.wedo.dal.system.po.AutoAllocClue;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class AutoAllocClueDaoImpl extends JdbcTemplateDaoSupport<AutoAllocClue> implements AutoAllocClueDao {

	@Override
	public List<AutoAllocClue> getRecordByUserIds(Collection<Long> userIds) {
		SingleSqlBuilder<AutoAllocClue> builder = createSqlBuilder();
		builder.in("userId", userIds);
		return this.queryList(builder);
	}

	@Override
	public List<AutoAllocClue> getRecordByType(int autoAllocClueType, int channleType) {
		// Filters on both type and channelType and sorts by allocTime ascending, so the oldest
		// allocation comes first.
		SingleSqlBuilder<AutoAllocClue> builder = createSqlBuilder();
		builder.eq("type", autoAllocClueType);
		builder.eq("channelType", channleType);
		builder.asc("allocTime");
		return this.queryList(builder);
	}

	@Override
	public List<AutoAllocClue> getRecordByType(int autoAllocClueType) {
		// Same as the two-argument form, but with no channelType filter, so rows of every channel
		// type are returned.
		SingleSqlBuilder<AutoAllocClue> builder = createSqlBuilder();
		builder.eq("type", autoAllocClueType);
		builder.asc("allocTime");
		return this.queryList(builder);
	}
}
