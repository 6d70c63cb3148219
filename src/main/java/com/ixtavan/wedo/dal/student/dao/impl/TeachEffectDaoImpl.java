/*
 * Reads teaching-effect records and treats as present only the rows whose isDel equals the NORMAL
 * delete status. The lookup by one id, the lookup by a collection of ids with optional paging, and
 * the lookup by student each add that filter. Soft-deleted effects are therefore invisible through
 * this class.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.student.dao.TeachEffectDao;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffect;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class TeachEffectDaoImpl extends JdbcTemplateDaoSupport<StudentTeachEffect> implements TeachEffectDao {

    @Override
    public StudentTeachEffect getTeachEffectById(long teachEffectId) {
        SingleSqlBuilder<StudentTeachEffect> builder = createSqlBuilder();
        builder.eq("id", teachEffectId);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        // A missing or deleted effect is not matched by the query, so uniqueResult gets no row for
        // it.
        return uniqueResult(builder);
    }

    @Override
    public List<StudentTeachEffect> getTeachEffectByIds(Collection<Long> teachEffectIds, PageDto page) {
        // A null or empty id collection fails fast with IllegalArgumentException; a null page
        // leaves the query unpaged.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(teachEffectIds), "teachEffectIds is empty");

        SingleSqlBuilder<StudentTeachEffect> builder = createSqlBuilder();
        builder.in("id", teachEffectIds);
        if (page != null) {
            builder.setPage(page);
        }
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }

    @Override
    public List<StudentTeachEffect> getTeachEffectsByStudent(long studentId) {
        SingleSqlBuilder<StudentTeachEffect> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        // Effects are returned with the most recently created first.
        builder.desc("createTime");
        return queryList(builder);
    }

}
