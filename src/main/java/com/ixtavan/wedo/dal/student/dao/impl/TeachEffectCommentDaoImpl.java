/*
 * Reads and soft-deletes comments attached to teaching-effect records. The reads exclude rows
 * whose status equals the DELETED status value. Deletion writes that same value through a
 * hand-written named-parameter update instead of removing rows. Deleted comments therefore drop
 * out of these reads unless a caller asks for that status explicitly.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.enums.CommentStatus;
import com.ixtavan.wedo.dal.student.dao.TeachEffectCommentDao;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffectComment;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Repository;

@Repository
public class TeachEffectCommentDaoImpl extends JdbcTemplateDaoSupport<StudentTeachEffectComment> implements
        TeachEffectCommentDao {

    @Override
    public List<StudentTeachEffectComment> getCommentByEffectId(long effectId) {
        SingleSqlBuilder<StudentTeachEffectComment> builder = createSqlBuilder();
        builder.eq("effectId", effectId);
        builder.ne("status", CommentStatus.DELETED.getStatus());
        // Orders by the numeric status code ascending, so the resulting order follows the values
        // defined in CommentStatus.
        builder.asc("status");
        return queryList(builder);
    }

    @Override
    public void deleteCommentByIds(Collection<Long> effectIds) {
        // A null or empty collection fails with IllegalArgumentException before any SQL is built.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(effectIds), "ids is empty");

        StringBuilder sql = new StringBuilder();
        // Matches on effect_id, so every comment belonging to the given effects is marked deleted,
        // rather than comments with those ids.
        sql.append("update student_teach_effect_comment set status=:status where effect_id in(:ids)");

        Map<String, Object> params = Maps.newHashMap();
        params.put("status", CommentStatus.DELETED.getStatus());
        params.put("ids", effectIds);

        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    @Override
    public List<StudentTeachEffectComment> getCommentByEffectIds(Collection<Long> effectIds) {
        SingleSqlBuilder<StudentTeachEffectComment> builder = createSqlBuilder();
        builder.in("effectId", effectIds);
        builder.ne("status", CommentStatus.DELETED.getStatus());
        builder.desc("status");
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public List<StudentTeachEffectComment> getCommentByTeacher(long teacherId, Integer status, Date startTime,
            Date endTime) {
        // Both bounds are required because the between condition on createTime is always applied.
        Preconditions.checkArgument(startTime != null, "startTime is null");
        Preconditions.checkArgument(endTime != null, "endTime is null");

        SingleSqlBuilder<StudentTeachEffectComment> builder = createSqlBuilder();
        builder.eq("teacherId", teacherId);
        // A given status filters on that exact value, which can include DELETED; without one,
        // every status except DELETED is returned.
        if (status != null) {
            builder.eq("status", status);
        } else {
            builder.ne("status", CommentStatus.DELETED.getStatus());
        }
        builder.between("createTime", startTime, endTime);
        builder.desc("status");
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public int getCommentCountByTeacher(long teacherId, int status) {
        SingleSqlBuilder<StudentTeachEffectComment> builder = createSqlBuilder();
        builder.eq("teacherId", teacherId);
        builder.eq("status", status);
        builder.count("id");
        Integer unCommentCount = queryForObject(builder, Integer.class);
        // A null count result is mapped to zero so the primitive int return never fails on
        // unboxing.
        return unCommentCount == null ? NumberUtils.INTEGER_ZERO : unCommentCount;
    }
}
