/*
 * Contract for course administration: two overloaded searches with different result types,
 * save-or-update, status change, deletion, detail lookup and a paged fuzzy lookup filtered by
 * resource type.
 */
package com.ixtavan.wedo.sal.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.sal.dto.CourseAddReq;
import com.ixtavan.wedo.sal.dto.CourseListResp;
import com.ixtavan.wedo.sal.dto.SearchCourseResp;
import com.ixtavan.wedo.sal.dto.clazz.CourseDetailResp;

import java.util.Collection;
import java.util.List;

public interface CourseService {
	public List<CourseListResp> searchCourseByParams(String name, Long departmentId, Integer status, Integer sortByTime, Integer type,
                                                     PageDto pageDto);
	/**
	 * The overload is chosen by parameter count; this narrower one filters only by name and
	 * status.
	 */
	public List<SearchCourseResp> searchCourseByParams(String name, Integer status, PageDto pageDto);
	public void saveOrUpdate(CourseAddReq reqDto);
	public void disableCourse(Long courseId,Integer status);
	public void delCourse(Long courseId);
	public CourseDetailResp getCourseDetail(Long courseId);
	public Collection<IdAndNameDto> fuzzyQuery(String query, Integer resourceType, PageDto pageDto);
}
