/*
 * Reads and rewrites student comment rows in three ways: a filtered list built with the shared
 * builder, a grouped query giving the latest update time per student, and a raw named-parameter
 * SQL update that moves comments from one student id to another. The list and the move consider
 * only rows whose isDel equals DeleteStatus.NORMAL. The latest-time query does not filter on
 * isDel.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class StudentCommentDaoImpl extends JdbcTemplateDaoSupport<StudentComment> implements StudentCommentDao {

    @Override
    public List<StudentComment> getCommentList(Long studentId, Long userId, Integer isMilestone, PageDto pageDto, String... queryProp) {
        SingleSqlBuilder<StudentComment> builder = createSqlBuilder(queryProp);
        builder.eq("studentId", studentId);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        // Newest comments by createTime come first, and a non-null userId narrows the list to rows
        // with that userId.
        builder.desc("createTime");
        if (userId != null) {
            builder.eq("userId", userId);
        }
        // isMilestone works only as an on switch: passing BizConf.TRUE keeps milestone rows only,
        // while null or any other value adds no filter and returns all comments.
        if (isMilestone != null && isMilestone == BizConf.TRUE.intValue()) {
            builder.eq("isMilestone", BizConf.TRUE.intValue());
        }
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        return queryList(builder);
    }

    @Override
    public List<StudentComment> batchQueryLatestComments(Collection<Long> studentIds) {
        SingleSqlBuilder<StudentComment> builder = createSqlBuilder();
        // Selecting studentId with max(updateTime), grouped by studentId, yields one row per
        // student that has a matching comment, filled with only those two values; students with
        // none are absent, and rows with userId of zero or below are skipped.
        builder.select("studentId");
        builder.max("updateTime", "updateTime");
        builder.in("studentId", studentIds);
        builder.gt("userId", 0);
        builder.groupByNames("studentId");

        return queryList(builder);
    }

    @Override
    public void transferCommentsToClue(long sourceClueId, long targetClueId) {
        StringBuilder sql = new StringBuilder();
        // This bypasses the builder and names the table and columns directly, so a column rename
        // in the mapping needs this string changed too; comments whose is_del is not NORMAL stay
        // under the source id.
        sql.append("update student_comment set student_id=:targetClueId where student_id=:sourceClueId and is_del=:isDel");
        Map<String, Object> params = Maps.newHashMap();
        params.put("sourceClueId", sourceClueId);
        params.put("targetClueId", targetClueId);
        params.put("isDel", DeleteStatus.NORMAL.getValue());

        getNamedJdbcTemplate().update(sql.toString(), params);
    }
}
