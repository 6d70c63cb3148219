package com.ixtavan.wedo.dal.edu.dao.course;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Class types under subjects. subjectId is a primitive long in getSubTypeByName and
 * getSubTypeBySubjectId, so a null Long fails on unboxing there. getSubTypeCountBySubjectId takes
 * a boxed Long.
 */
public interface CourseSubTypeDao extends CommonDao<CourseSubType>{
	/**
	 * 根据班型名字查找班型
	 * @param subjectId
	 * @param name
	 * @return
	 */
	public CourseSubType getSubTypeByName(long subjectId,String name);
	
	/**
	 * 获取班型
	 * @param page
	 * @return
	 */
	public List<CourseSubType> getSubType(PageDto page);
	
	/**
	 * 根据课程id获取班型及相关内容
	 * @param subjectId
	 * @param page
	 * @return
	 */
	public List<CourseSubType> getSubTypeBySubjectId(long subjectId, PageDto page);
	
	/**
	 * 获得班型数量
	 * @param subjectId
	 * @return
	 */
	public int getSubTypeCountBySubjectId(Long subjectId);
	
	/**
	 * 获取多个大类下的班型数量
	 * @param subjectIds
	 * @return
	 */
	public Map<Long, Integer> getSubTypeCountBySubjectIds(Collection<Long> subjectIds);
	
	/**
	 * 获取多个课程下的班型信息
	 * @param subjectIds
	 * @param page
	 * @return
	 */
	public List<CourseSubType> querySubTypeBySubjectIds(Collection<Long> subjectIds, PageDto page);
}
