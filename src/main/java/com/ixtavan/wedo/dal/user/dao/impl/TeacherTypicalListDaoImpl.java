/*
 * Implements TeacherTypicalList lookups with the shared SQL builder: each method creates a fresh
 * builder, adds conditions on userId and hands it to the inherited query helpers.
 */
package com.ixtavan.wedo.dal.user.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.user.dao.TeacherTypicalListDao;
import com.ixtavan.wedo.dal.user.po.TeacherTypicalList;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class TeacherTypicalListDaoImpl extends JdbcTemplateDaoSupport<TeacherTypicalList> implements TeacherTypicalListDao {

    @Override
	public List<TeacherTypicalList> searchByUserIds(Collection<Long> userIds, PageDto pageDto) {
    	// An empty or null id set fails here with IllegalArgumentException before any SQL is
    	// built.
    	Preconditions.checkArgument(CollectionUtils.isNotEmpty(userIds), "未查找到相关老师信息");
    	SingleSqlBuilder<TeacherTypicalList> builder = createSqlBuilder();
    	builder.in("userId", userIds);
    	if (pageDto != null) {
    		builder.setPage(pageDto);
		}
    	builder.desc("createTime");
		return queryList(builder);
	}

	@Override
	public TeacherTypicalList getTeacherMajorField(Long teacherId) {
		SingleSqlBuilder<TeacherTypicalList> builder = createSqlBuilder();
		builder.eq("userId", teacherId);
		// Caps the query at one row so uniqueResult sees at most one record even when a teacher
		// has several.
		builder.setMaxSize(1);
		return uniqueResult(builder);
	}

}
