/*
 * Queries a student's learning tasks through the shared builder. Every query here keeps only rows
 * whose isDel equals BizConf.FALSE, so deleted tasks never appear in the lists or the count. The
 * three list overloads differ in filter and order: id descending with a page, startTime descending
 * with an optional endTime window and an optional page, and id descending for one taskDate with no
 * paging.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.dal.student.dao.LearningTaskDao;
import com.ixtavan.wedo.dal.student.po.StudentLearningTask;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class LearningTaskDaoImpl extends JdbcTemplateDaoSupport<StudentLearningTask> implements LearningTaskDao {

    @Override
    public List<StudentLearningTask> getLearningTaskList(Long studentId, PageDto pageDto) {
        SingleSqlBuilder<StudentLearningTask> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        builder.eq("isDel", BizConf.FALSE);
        // Unlike the range overload, this one hands pageDto to setPage without a null check.
        builder.setPage(pageDto);
        builder.desc("id");
        return queryList(builder);
    }

    @Override
    public List<StudentLearningTask> getLearningTaskList(Long studentId, Date startTime, Date endTime, PageDto pageDto) {
        SingleSqlBuilder<StudentLearningTask> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        // The window applies to endTime, not startTime, and only when both bounds are given; with
        // a single bound the window is dropped and every non-deleted task of the student is
        // returned.
        if (startTime != null && endTime != null) {
            builder.between("endTime", startTime, endTime);
        }
        builder.eq("isDel", BizConf.FALSE);
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        builder.desc("startTime");
        return queryList(builder);
    }

    @Override
    public List<StudentLearningTask> getLearningTaskList(Long studentId, Date taskDate) {
        SingleSqlBuilder<StudentLearningTask> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        // eq matches the stored taskDate exactly, so the Date passed must equal the stored value,
        // including any time part.
        builder.eq("taskDate", taskDate);
        builder.eq("isDel", BizConf.FALSE);
        builder.desc("id");
        return queryList(builder);
    }

    @Override
    public int getLearningTaskCount(Long studentId) {
        SingleSqlBuilder<StudentLearningTask> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        builder.eq("isDel", BizConf.FALSE);
        builder.count("id");
        // The count query may return no value; a null is turned into 0 so the int return never
        // fails on unboxing.
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }


}
