package com.ixtavan.wedo.dal.edu.dao.course;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.edu.po.Course;

import java.util.List;

/**
 * Course queries. Searches that may return many rows take a PageDto for paging, and
 * getCourseCountByName returns a plain count.
 */
public interface CourseDao extends CommonDao<Course> {
	
	/**
	 * 查询大类
	 * @param name
	 * @param subjectId
	 * @param type
	 * @param status
	 * 		 1----全部
	 * 		 0----启用
	 * 		-1----禁用 
	 * @param grade
	 * @param page
	 * @return
	 */
	public List<Course> queryCourseByParams(String name, Long subjectId, Integer type, Integer status, Integer grade, PageDto page);
	
	public List<Course> fuzzyQuery(String keyWord, Integer status, PageDto page);
	
	public int getCourseCountByName(String name);
}
