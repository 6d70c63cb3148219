package com.ixtavan.wedo.dal.edu.dao.clazz;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.edu.po.ClassTeacherDefault;

import java.util.Collection;
import java.util.List;

/**
 * Default teacher assignments. They can be looked up per class, or per course and subject within
 * given teacher ids.
 */
public interface ClassTeacherDefaultDao extends CommonDao<ClassTeacherDefault> {
	
	/**
	 * 班级默认老师
	 * @param classId
	 * @return
	 */
	List<ClassTeacherDefault> getClassTeacherDefaultList(Long classId);
	
	/**
	 * 获取课程所有老师
	 * @param courseId
	 * @param subjectId
	 * @param teacherIds
	 * @return
	 */
	public List<ClassTeacherDefault> getCourseTeacherDefaultList(Long courseId, Long subjectId, Collection<Long> teacherIds);
}
