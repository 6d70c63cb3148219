/*
 * Lists a student's class records for one enrolled course and pages them when a PageDto is
 * supplied.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.clazz;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassStudentRecordDao;
import com.ixtavan.wedo.dal.edu.po.ClassStudentRecord;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ClassStudentRecordDaoImpl extends JdbcTemplateDaoSupport<ClassStudentRecord> implements
        ClassStudentRecordDao {

    @Override
    public List<ClassStudentRecord> getStudentClassRecord(Long studentId, long enrollCourseId, PageDto pageDto) {
        SingleSqlBuilder<ClassStudentRecord> builder = createSqlBuilder();
        builder.eq("studentId", studentId);
        // enrollCourseId is a primitive long, so this filter is always applied.
        builder.eq("enrollCourseId", enrollCourseId);
        // A null pageDto returns every matching record.
        if (null != pageDto) {
            builder.setPage(pageDto);
        }
        return queryList(builder);
    }

}
