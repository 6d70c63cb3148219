/*
 * Loads the detail rows that link courses to sub types. One method fetches details for many
 * courses at once and groups them in memory by course id. The others filter by a single course or
 * sub type, and one counts the rows for a sub type.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.course;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDetailDao;
import com.ixtavan.wedo.dal.edu.po.CourseDetail;
import com.beust.jcommander.internal.Lists;
import com.beust.jcommander.internal.Maps;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class CourseDetailDaoImpl extends JdbcTemplateDaoSupport<CourseDetail> implements CourseDetailDao {

    @Override
    public Map<Long, List<CourseDetail>> getCourseDetailByCourseId(Collection<Long> courseIds) {
        // A null or empty id set fails fast with IllegalArgumentException before any query is
        // built.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(courseIds), "课程ID集合为空");

        SingleSqlBuilder<CourseDetail> builder = createSqlBuilder();
        builder.in("courseId", courseIds);

        List<CourseDetail> details = queryList(builder);

        Map<Long, List<CourseDetail>> result = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(details)) {
            List<CourseDetail> subList = null;
            // Rows are bucketed by course id in query order. For example, details for courses 5, 5
            // and 7 give {5=[first, second], 7=[third]}. Courses with no details get no key, so
            // callers must handle a missing entry rather than an empty list.
            for (CourseDetail detail : details) {
                Long courseId = detail.getCourseId();
                // An existing bucket is appended to; otherwise a new single-element list starts
                // the bucket for that course.
                if (result.containsKey(courseId))
                    result.get(courseId).add(detail);
                else {
                    subList = Lists.newArrayList(detail);
                    result.put(courseId, subList);
                }
            }
        }

        return result;
    }

    @Override
    public int getCourseCountBySubTypeId(Long subTypeId) {
        SingleSqlBuilder<CourseDetail> builder = createSqlBuilder();
        builder.eq("subTypeId", subTypeId);
        builder.count("id");
        Integer count = this.queryForObject(builder, Integer.class);
        // A null count becomes 0, so the method always returns a plain int.
        return count == null ? 0 : count.intValue();
    }

    @Override
    public List<CourseDetail> queryCourseDetailByCourseId(Long courseId) {
        SingleSqlBuilder<CourseDetail> builder = createSqlBuilder();
        builder.eq("courseId", courseId);
        return queryList(builder);
    }

    @Override
    public List<CourseDetail> getCourseBySubTypeId(Long subTypeId) {
        SingleSqlBuilder<CourseDetail> builder = createSqlBuilder();
        builder.eq("subTypeId", subTypeId);
        return queryList(builder);
    }

}
