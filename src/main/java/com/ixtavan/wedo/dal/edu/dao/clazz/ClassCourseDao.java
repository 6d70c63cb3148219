package com.ixtavan.wedo.dal.edu.dao.clazz;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.edu.dao.impl.course.ClassCourse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Links between classes and their courses, stored as ClassCourse rows. The batch lookups below
 * return maps keyed by class id.
 */
public interface ClassCourseDao extends CommonDao<ClassCourse>{
	/**
	 * 获取某个班级的班级小班
	 * @param classId
	 * @return
	 */
	List<ClassCourse> getClassCourseByClassId(Long classId);
	
	/**
	 * 获取已经被班级绑定的小班类型
	 * @param courseIds
	 * @return
	 */
	int getCourseMappedClassCount(Collection<Long> courseIds);
	
	/**
	 * 批量获取班级关联的小班id
	 * @param classIds
	 * @return 班级Id -> 小班id集合
	 */
	Map<Long, Collection<Long>> batchQueryClassAndCourse(Collection<Long> classIds);
	
	/**
	 * 获取关联信息
	 * @param classIds
	 * @return
	 */
	public Map<Long, Collection<IdAndNameDto>> getClassCourses(Collection<Long> classIds);
}
