/*
 * Implements the call-comment link lookups on the JdbcTemplate-based support class. Each method
 * creates a single-table query builder, adds one condition on a mapped property, and runs it as a
 * single-row or list query.
 */
package com.ixtavan.wedo.dal.call.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.call.dao.StudentCallCommentDao;
import com.ixtavan.wedo.dal.call.po.StudentCallComment;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class StudentCallCommentDaoImpl extends JdbcTemplateDaoSupport<StudentCallComment> implements
        StudentCallCommentDao {

    @Override
    public StudentCallComment getByStudentCallId(long studentCallId) {
        SingleSqlBuilder<StudentCallComment> sqlBuilder = createSqlBuilder();
        sqlBuilder.eq("callId", studentCallId);
        // uniqueResult yields one entity, so this lookup relies on each call id having at most one
        // link row.
        return uniqueResult(sqlBuilder);
    }

    @Override
    public List<StudentCallComment> getByCommentIds(Collection<Long> commentIds) {
        SingleSqlBuilder<StudentCallComment> sqlBuilder = createSqlBuilder();
        // The builder takes the entity property name, not the column; it must match the commentId
        // field mapped to comment_id.
        sqlBuilder.in("commentId", commentIds);
        return queryList(sqlBuilder);
    }

    @Override
    public List<StudentCallComment> getByStudentCallIds(Collection<Long> studentCallIds) {
        SingleSqlBuilder<StudentCallComment> sqlBuilder = createSqlBuilder();
        sqlBuilder.in("callId", studentCallIds);
        return queryList(sqlBuilder);
    }

}
