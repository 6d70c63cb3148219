/*
 * Reads subject rows by name, code, id set or free text, for lookups and checks against
 * duplicates. Each method builds one query on the inherited builder. The name and code lookups
 * accept ids to exclude, and the two id-set overloads differ in whether they return bare ids or
 * subjects with chosen columns.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.course;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.sqlbuilder.util.Expressions;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.Subject;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class SubjectDaoImpl extends JdbcTemplateDaoSupport<Subject> implements SubjectDao {

    /**
     * The given ids are excluded from the match. For example, a caller editing subject 9 can pass
     * {9} and find only other subjects with the same name; a null or empty set excludes nothing.
     */
    @Override
    public Subject getSubjectByName(String subjectName, Collection<Long> ids) {

        SingleSqlBuilder<Subject> builder = createSqlBuilder();
        builder.eq("name", subjectName);
        if (CollectionUtils.isNotEmpty(ids))
            builder.notin("id", ids);

        return uniqueResult(builder);

    }

    @Override
    public List<Subject> getAllSubjects() {
        SingleSqlBuilder<Subject> builder = createSqlBuilder();
        builder.desc("name");
        return queryList(builder);
    }

    @Override
    public List<Long> getSubjectIds(Collection<Long> subjectIds) {
        // Only the id column is selected and read back as Long, so the result lists which of the
        // given ids exist.
        SingleSqlBuilder<Subject> builder = createSqlBuilder("id");
        builder.in("id", subjectIds);
        return queryForList(builder, Long.class);
    }

    @Override
    public List<Subject> getSubjectIds(Collection<Long> subjectIds, String... queryFields) {
        // The varargs choose which columns are selected, letting callers fetch partial subjects
        // for the given ids.
        SingleSqlBuilder<Subject> builder = createSqlBuilder(queryFields);
        builder.in("id", subjectIds);
        return queryList(builder);
    }

    @Override
    public Subject getSujectById(long subjectId) {
        SingleSqlBuilder<Subject> builder = createSqlBuilder();
        builder.eq("id", subjectId);
        return uniqueResult(builder);
    }

    @Override
    public List<Subject> querySubjectByNameOrCode(String name, PageDto pageDto) {
        SingleSqlBuilder<Subject> builder = createSqlBuilder();

        if (StringUtils.isNotBlank(name)) {
            // A non-blank term matches when it appears anywhere in either the name or the code. A
            // blank term leaves the search unfiltered.
            builder.or(Expressions.like("name", name, MatchMode.ANYWHERE), Expressions.like("code",name, MatchMode.ANYWHERE));
        }

        if (pageDto != null)
            builder.setPage(pageDto);

        builder.desc("createTime");

        return queryList(builder);
    }

    @Override
    public List<Subject> getSubjectByCode(String code, Collection<Long> excludeIds) {
        // Returns a list rather than a unique result, so every subject with the code is returned.
        // excludeIds works like the exclusion in the name lookup.
        SingleSqlBuilder<Subject> builder = createSqlBuilder();
        builder.eq("code", code);
        if (CollectionUtils.isNotEmpty(excludeIds)) {
            builder.notin("id", excludeIds);
        }
        return queryList(builder);
    }
}
