/*
 * Looks up, pages and counts course sub types by subject. Most methods use the inherited builder.
 * The per-subject count for many subjects at once is instead written as raw grouped SQL, run
 * through the named-parameter template, with a result extractor that turns the rows into a map.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.course;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.beust.jcommander.internal.Maps;
import com.google.common.base.Preconditions;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Repository;

@Repository
public class CourseSubTypeDaoImpl extends JdbcTemplateDaoSupport<CourseSubType> implements CourseSubTypeDao {
    /**
     * The subject and name pair is read as a unique result, so it is expected to match at most one
     * row.
     */
    @Override
    public CourseSubType getSubTypeByName(long subjectId, String subTypeName) {
        SingleSqlBuilder<CourseSubType> builder = createSqlBuilder();
        builder.eq("subjectId", subjectId);
        builder.eq("name", subTypeName);
        return uniqueResult(builder);
    }

    /**
     * Unlike the subject-scoped methods, the page is applied without a null check. Rows are sorted
     * by subject id, descending.
     */
    @Override
    public List<CourseSubType> getSubType(PageDto page) {
        SingleSqlBuilder<CourseSubType> builder = createSqlBuilder();
        builder.desc("subjectId");
        builder.setPage(page);
        return queryList(builder);
    }

    @Override
    public List<CourseSubType> getSubTypeBySubjectId(long subjectId, PageDto page) {
        SingleSqlBuilder<CourseSubType> builder = createSqlBuilder();
        builder.eq("subjectId", subjectId);
        builder.desc("createTime");
        if (page != null)
            builder.setPage(page);
        return queryList(builder);
    }

    @Override
    public int getSubTypeCountBySubjectId(Long subjectId) {
        SingleSqlBuilder<CourseSubType> builder = createSqlBuilder();
        builder.eq("subjectId", subjectId);
        builder.count("id");
        Integer count = this.queryForObject(builder, Integer.class);
        return count == null ? 0 : count.intValue();
    }

    @Override
    public Map<Long, Integer> getSubTypeCountBySubjectIds(Collection<Long> subjectIds) {

        // A null or empty subject set is rejected with IllegalArgumentException before the SQL is
        // built, so the in clause always has at least one id.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectIds), "参数错误");

        Map<String, Object> params = Maps.newHashMap();
        StringBuffer sql = new StringBuffer();
        sql.append("select subject_id as subjectId, count(id) as count from course_sub_type where");
        // The collection is bound as the named parameter subjectIds, which the named-parameter
        // template expands into one placeholder per id.
        sql.append(" subject_id in (:subjectIds )");
        params.put("subjectIds", subjectIds);
        sql.append(" group by subjectId");

        Map<Long, Integer> subTypeCache = getNamedJdbcTemplate().query(sql.toString(), params, new ResultSetExtractor<Map<Long, Integer>>() {

            @Override
            public Map<Long, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                // Only subjects with at least one sub type produce a row, so a subject with none
                // is absent from the map rather than mapped to 0. For example, with ids {1, 2}
                // where subject 1 has three sub types, the result is {1=3}.
                Map<Long, Integer> map = Maps.newHashMap();
                while (rs.next()) {
                    map.put(rs.getLong("subjectId"), rs.getInt("count"));
                }
                return map;
            }
        });

        return subTypeCache;
    }

    @Override
    public List<CourseSubType> querySubTypeBySubjectIds(Collection<Long> subjectIds, PageDto pageDto) {
        SingleSqlBuilder<CourseSubType> builder = createSqlBuilder();

        // A null or empty subject set applies no subject filter, so every sub type is returned,
        // newest first.
        if (CollectionUtils.isNotEmpty(subjectIds)) {
            builder.in("subjectId",subjectIds);
        }
        if (pageDto != null)
            builder.setPage(pageDto);

        builder.desc("createTime");

        return queryList(builder);
    }
}
