/*
 * Implements the snapshot lookup on the shared JdbcTemplateDaoSupport base, using a single-table
 * builder filtered by student id and ordered by id descending.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.student.dao.EnrollStudentSnapshotDao;
import com.ixtavan.wedo.dal.student.po.EnrollStudentSnapshot;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class EnrollStudentSnapshotDaoImpl extends JdbcTemplateDaoSupport<EnrollStudentSnapshot>
    implements EnrollStudentSnapshotDao {

    @Override
    public List<EnrollStudentSnapshot> getByStudentId(Long studentId) {
        SingleSqlBuilder<EnrollStudentSnapshot> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        // Sorting by id descending gives callers a fixed order, and because no page is set, every
        // row for the student comes back.
        builder.desc("id");
        return queryList(builder);
    }

}
