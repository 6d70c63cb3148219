/*
 * Reads class-to-course link rows through the sqlbuilder JDBC support: rows for one class, a count
 * of links over course ids, and two maps keyed by class id. Both map methods build their result in
 * one pass over the query rows. One collects course ids into sets; the other collects id-and-name
 * pairs into lists.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.clazz;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDao;
import com.ixtavan.wedo.dal.edu.dao.impl.course.ClassCourse;
import com.beust.jcommander.internal.Maps;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class ClassCourseDaoImpl extends JdbcTemplateDaoSupport<ClassCourse> implements ClassCourseDao {

	@Override
	public List<ClassCourse> getClassCourseByClassId(Long classId) {
		SingleSqlBuilder<ClassCourse> builder = createSqlBuilder();
		builder.eq("classId", classId);
		return queryList(builder);
	}

	@Override
	public int getCourseMappedClassCount(Collection<Long> courseIds) {
		SingleSqlBuilder<ClassCourse> builder = createSqlBuilder();
		builder.in("courseId", courseIds);
		builder.count("id");
		Integer count = queryForObject(builder, Integer.class);
		// A null count from the query comes back as 0.
		return count == null ? 0 : count;
	}

	@Override
	public Map<Long, Collection<Long>> batchQueryClassAndCourse(Collection<Long> classIds) {
		// A null or empty id collection is rejected up front with IllegalArgumentException;
		// getClassCourses has no such check and passes its ids straight to the in clause.
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(classIds), "班级id集合不能为空");
		SingleSqlBuilder<ClassCourse> builder = createSqlBuilder();
		builder.in("classId", classIds);
		List<ClassCourse> result = queryList(builder);
		Map<Long, Collection<Long>> cache = Maps.newHashMap();
		if (CollectionUtils.isNotEmpty(result)) {
			for (ClassCourse item : result) {
				Long classId = item.getClassId();
				Long courseId = item.getCourseId();
				if (cache.containsKey(classId)) {
					cache.get(classId).add(courseId);
					continue;
				}
				// A set, so a course linked twice to one class appears once; with no matching rows
				// the map stays empty.
				Set<Long> courseIds = Sets.newHashSet(courseId);
				cache.put(classId, courseIds);
			}
		}
		return cache;
	}
	
	@Override
	public Map<Long, Collection<IdAndNameDto>> getClassCourses(Collection<Long> classIds) {
		SingleSqlBuilder<ClassCourse> builder = createSqlBuilder();
		builder.in("classId", classIds);
		List<ClassCourse> classCourses = queryList(builder);
		Map<Long, Collection<IdAndNameDto>> result = Maps.newHashMap();
		if (CollectionUtils.isNotEmpty(classCourses)) {
			for (ClassCourse classCourse : classCourses) {
				Long classId = classCourse.getClassId();
				IdAndNameDto dto = new IdAndNameDto(classCourse.getCourseId(), classCourse.getCourseName());
				if (result.containsKey(classId)) {
					result.get(classId).add(dto);
				} else {
					// A list keeps one entry per row, so rows (class 1, course 5) and (class 1,
					// course 5) give class 1 two equal entries.
					result.put(classId, Lists.newArrayList(dto));
				}
			}
		}
		return result;
	}
}
