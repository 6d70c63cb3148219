/*
 * Implements SchoolDao with the sqlbuilder, passing each caller's props through to
 * createSqlBuilder. The id, ids and name-pattern lookups skip soft-deleted schools by requiring
 * isDel to be NORMAL, while the exact-name lookup does not filter on isDel. Each method builds one
 * single-table query and returns through queryList or uniqueResult.
 */
package com.ixtavan.wedo.dal.system.dao.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.School;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class SchoolDaoImpl extends JdbcTemplateDaoSupport<School> implements SchoolDao {

    @Override
    public List<School> querySchoolByName(String name, PageDto pageDto, String... props) {

        SingleSqlBuilder<School> builder = createSqlBuilder(props);
        // A blank name lists all non-deleted schools; otherwise the name is matched anywhere, and
        // results are ordered newest first.
        if (StringUtils.isNotBlank(name))
            builder.like("name", name, MatchMode.ANYWHERE);
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public School querySchoolById(long id, String... props) {

        SingleSqlBuilder<School> builder = createSqlBuilder(props);
        // A soft-deleted school is not found by its id.
        builder.eq("id", id);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return this.uniqueResult(builder);
    }

    @Override
    public List<School> querySchoolByIds(Collection<Long> ids, String... props) {

        SingleSqlBuilder<School> builder = createSqlBuilder(props);
        builder.in("id", ids);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }

    @Override
    public List<School> querySchoolByNameAndExcludeId(String name, Collection<Long> excludeIds) {

        SingleSqlBuilder<School> builder = createSqlBuilder();
        // The name must match exactly, and deleted schools are included in the result.
        builder.eq("name", name);
        // A null or empty excludeIds applies no exclusion instead of emitting an empty not-in
        // list.
        if (CollectionUtils.isNotEmpty(excludeIds)) {
            builder.notin("id", excludeIds);
        }
        return queryList(builder);
    }
}
