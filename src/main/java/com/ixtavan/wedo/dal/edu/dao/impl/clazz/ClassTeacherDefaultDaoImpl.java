/*
 * Reads default class-teacher rows for a class, optionally narrowed to one course and a set of
 * sub-type ids. Each method builds a fresh query on the inherited builder, adds equality or
 * membership conditions, and returns the matching rows as a list.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.clazz;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassTeacherDefaultDao;
import com.ixtavan.wedo.dal.edu.po.ClassTeacherDefault;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class ClassTeacherDefaultDaoImpl extends JdbcTemplateDaoSupport<ClassTeacherDefault> implements
        ClassTeacherDefaultDao {

    @Override
    public List<ClassTeacherDefault> getClassTeacherDefaultList(Long classId) {
        SingleSqlBuilder<ClassTeacherDefault> builder = createSqlBuilder();
        builder.eq("classId", classId);
        return queryList(builder);
    }

    /**
     * The sub-type filter is added only when the collection is non-null and non-empty. Passing
     * null or an empty set returns every default for that class and course, not none.
     */
    @Override
    public List<ClassTeacherDefault> getCourseTeacherDefaultList(Long classId, Long courseId, Collection<Long> subTypeIds) {
        SingleSqlBuilder<ClassTeacherDefault> builder = createSqlBuilder();
        builder.eq("classId", classId);
        builder.eq("courseId", courseId);
        if(CollectionUtils.isNotEmpty(subTypeIds)) {
            builder.in("subTypeId", subTypeIds);
        }
        return queryList(builder);
    }
}
