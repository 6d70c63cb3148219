/*
 * Declares School lookups by id, by ids or by a name pattern, each taking props for the query
 * builder, plus an exact-name search that can leave out given ids.
 */
package com.ixtavan.wedo.dal.system.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.system.po.School;

import java.util.Collection;
import java.util.List;

public interface SchoolDao extends CommonDao<School> {

    public School querySchoolById(long id, String... props);

    public List<School> querySchoolByName(String name, PageDto pageDto, String... props);

    public List<School> querySchoolByIds(Collection<Long> ids, String... props);
    
    /**
     * Unlike the other lookups, this one also matches soft-deleted schools.
     */
    public List<School> querySchoolByNameAndExcludeId(String name, Collection<Long> excludeIds);
}
