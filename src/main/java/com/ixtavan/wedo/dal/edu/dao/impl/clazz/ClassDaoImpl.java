/*
 * Queries the class table. searchClassByParams and fuzzyQuery share the same name-or-code
 * substring filter and the newest-first order, and searchClassByParams also filters by type,
 * status and start-time range and can page the result. getClassIndex counts classes of one type
 * whose applyScheduleTime falls in a range. getClassInfosByName runs raw SQL over a batched id
 * list and maps a fixed subset of columns into Class objects.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.clazz;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.sqlbuilder.util.Expressions;
import com.ixtavan.tianxiao.util.query.BatchQueryCallback;
import com.ixtavan.tianxiao.util.query.ListBatchQueryTemplate;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.po.Class;
import com.beust.jcommander.internal.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Repository;

@Repository
public class ClassDaoImpl extends JdbcTemplateDaoSupport<Class> implements ClassDao {

    @Override
    public List<Class> searchClassByParams(String query, Integer classType, Collection<Integer> status,
            Date startTime, Date endTime, PageDto pageDto) {
        SingleSqlBuilder<Class> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(query)) {
            // A non-blank query matches rows whose name or code contains it anywhere; a blank or
            // null query adds no text filter.
            builder.or(Expressions.like("name", query, MatchMode.ANYWHERE),
                    Expressions.like("code", query, MatchMode.ANYWHERE));
        }
        // A null or negative classType leaves the type unfiltered.
        if (null != classType && classType >= 0) {
            builder.eq("classType", classType);
        }
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        }
        // The time range applies only when both bounds are given; a single bound is ignored.
        if (null != startTime && null != endTime) {
            builder.between("startTime", startTime, endTime);
        }
        // Without a pageDto every matching row is returned.
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public int getClassIndex(int classType, Date startTime, Date endTime) {
        SingleSqlBuilder<Class> builder = createSqlBuilder();
        builder.eq("classType", classType);
        // Counts by applyScheduleTime, not startTime; a null count is returned as 0.
        builder.between("applyScheduleTime", startTime, endTime);
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return null == count ? 0 : count;
    }

    @Override
    public List<Class> fuzzyQuery(String query, Collection<Integer> status) {
        SingleSqlBuilder<Class> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(query)) {
            builder.or(Expressions.like("name", query, MatchMode.ANYWHERE),
                    Expressions.like("code", query, MatchMode.ANYWHERE));
        }
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        }
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public List<Class> getClassInfosByName(String query, Collection<Long> ids) {
        final Map<String, Object> params = Maps.newHashMap();
        final StringBuffer sql = new StringBuffer();
        sql.append("select * from class where");
        // The id filter is always present, and the name/code clause is appended only for a
        // non-blank query.
        sql.append(" id in(:ids )");
        if (StringUtils.isNotBlank(query)) {
            // Both placeholders are bound to the same "%query%" pattern, so a query containing %
            // or _ acts as a LIKE wildcard.
            sql.append(" and (name like :className or code like :clasCode)");
            params.put("className", "%" + query + "%");
            params.put("clasCode", "%" + query + "%");
        }
        ListBatchQueryTemplate<Long, Class> query2 = new ListBatchQueryTemplate<>();
        List<Class> classList = query2.batchQuery(ids, new BatchQueryCallback<Long, List<Class>>() {
            @Override
            public List<Class> doQuery(Collection<Long> querySet) {
                // The shared params map is rebound to each batch's ids, while the text patterns
                // stay the same.
                params.put("ids", querySet);
                List<Class> classTmpeList = getNamedJdbcTemplate().query(sql.toString(), params,
                        new ResultSetExtractor<List<Class>>() {
                            @Override
                            public List<Class> extractData(ResultSet rs) throws SQLException, DataAccessException {
                                List<Class> list = Lists.newArrayList();
                                while (rs.next()) {
                                    // Only id, name, class_type, count_limit, code,
                                    // default_room_id and status are read; other Class fields keep
                                    // their defaults.
                                    Class classzz = new Class();
                                    classzz.setId(rs.getLong("id"));
                                    classzz.setName(rs.getString("name"));
                                    classzz.setClassType(rs.getInt("class_type"));
                                    classzz.setCountLimit(rs.getInt("count_limit"));
                                    classzz.setCode(rs.getString("code"));
                                    classzz.setDefaultRoomId(rs.getLong("default_room_id"));
                                    classzz.setStatus(rs.getInt("status"));
                                    list.add(classzz);
                                }
                                return list;

                            }
                        });
                return classTmpeList;
            }
        });
        return classList;
    }

}
