/*
 * Searches, filters and counts course rows. Each method starts a new builder from the inherited
 * support class, adds only the conditions whose inputs pass its checks, optionally applies paging,
 * and runs the query. No state is kept between calls.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.course;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.enums.CourseStatus;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.po.Course;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class CourseDaoImpl extends JdbcTemplateDaoSupport<Course> implements CourseDao {

    /**
     * Each filter is optional. A blank name, a null or non-positive subject id, or a null or
     * negative level, type or status leaves that column unconstrained, so zero is accepted for
     * level, type and status but not for subject. Results are newest first by creation time, and a
     * null page returns every match.
     */
    @Override
    public List<Course> queryCourseByParams(String name, Long subjectId, Integer courseLevel,
                                            Integer courseType, Integer status, PageDto pageDto) {
        SingleSqlBuilder<Course> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(name)) {
            builder.like("name", name, MatchMode.ANYWHERE);
        }
        if (subjectId != null && subjectId > 0) {
            builder.eq("subjectId", subjectId);
        }
        if (courseLevel != null && courseLevel >= 0) {
            builder.eq("courseLevel", courseLevel);
        }
        if (courseType != null && courseType >= 0) {
            builder.eq("courseType", courseType);
        }
        if (status != null && status >= 0) {
            builder.eq("status", status);
        }
        if (pageDto != null)  {
            builder.setPage(pageDto);
        }
        builder.desc("createTime");
        return queryList(builder);
    }

    /**
     * Unlike the method above, the type argument excludes that course type rather than selecting
     * it. Only courses in the INABLE status are returned, and no sort order is set.
     */
    @Override
    public List<Course> fuzzyQuery(String name, Integer courseType, PageDto pageDto) {
        SingleSqlBuilder<Course> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(name)) {
            builder.like("name", name, MatchMode.ANYWHERE);
        }
        if (courseType != null)  {
            builder.ne("courseType", courseType);
        }
        builder.eq("status", CourseStatus.INABLE.getStauts());
        if (pageDto != null)  {
            builder.setPage(pageDto);
        }
        return queryList(builder);
    }

    @Override
    public int getCourseCountByName(String courseName) {
        SingleSqlBuilder<Course> builder = createSqlBuilder();
        builder.eq("name", courseName);
        // A null count result is mapped to 0, so callers always get a plain int.
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count.intValue();
    }

}
