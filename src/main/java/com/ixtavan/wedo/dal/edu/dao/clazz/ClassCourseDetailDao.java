package com.ixtavan.wedo.dal.edu.dao.clazz;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.edu.dto.ClassCourseDetailDto;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries over ClassCourseDetail rows, which are the scheduled lessons of a class. Status filters
 * are passed as collections of Integer codes, but searchClassCourseDetail takes one Long status
 * and Long start/end bounds. getClassIdsByStatuses returns whole detail rows, not bare ids. In
 * cascacheLesson, each map stands for one ClassLesson keyed by property name. getLastestLesson
 * takes teacherId as a String, unlike the Long ids used elsewhere.
 */
public interface ClassCourseDetailDao extends CommonDao<ClassCourseDetail>{
	/**
	 * 通过班级id查找小班详情
	 * 
	 * @param courseId
	 * @param classId
	 * @return
	 */
	public List<ClassCourseDetail> getClassCourseDetailByClassId(Long courseId,Long classId);
	
	/**
	 * 通过小班类型id查找小班详情
	 * @param courseId
	 * @param lessonStatuses
	 * @return
	 */
	public List<ClassCourseDetail> getClassCourseDetailByCourseId(Long courseId,Collection<Integer> lessonStatuses);
	
	/**
	 * 获取可以排课的班级id列表
	 * @param lessonStatuses
	 * @return
	 */
	public List<ClassCourseDetail> getClassIdsByStatuses(Collection<Integer> lessonStatuses );
	
	/**
	 * 查找小班详情，关联小班类型
	 * @param courseId
	 * @param subjectId
	 * @param subTypeId
	 * @param lessonStatuses
	 * @return
	 */
	public List<ClassCourseDetail> getClassCourseDetailBySubTypeId(Long courseId, Long subjectId, Long subTypeId,Collection<Integer> lessonStatuses);
	
	/**
	 * 获取CourseLesson缓存,lesson列表中map代表是一个ClassLesson对象，以对象的属性名为键， 属性值为值的map
	 * @param lessons
	 */
	void cascacheLesson(Map<String, ?>[] lessons);
	
	/**
	 * 在班级，上下限内搜索
	 * @param classIds
	 * @param startDate
	 * @param endDate
	 * @param status
	 * @return 
	 */
	List<ClassCourseDetail> searchClassCourseDetail(Collection<Long> classIds, Long startDate, Long endDate, Long status);
	
	/**
	 * 在排课id集合内获取排课详情
	 * @param lessonIds
	 * @return
	 */
	List<ClassCourseDetail>	getClassCoruseDetailByLessonIds(Collection<Long> lessonIds);
	
	/**
	 * 清除他的老师，助教，班级信息
	 * @param lessons
	 */
	public void clearRelateFromLesson(List<ClassCourseDetail> lessons);
	
	/**
	 * 获取班级排到了哪一天，老师哪一天有课
	 * @param beginTime
	 * @param classIds
	 * @param teacherIds
	 * @return
	 */
	public Map<Long, Map<Long, ClassCourseDetailDto>> getClassDetailScheduleInfo(Long beginTime, Collection<Long> classIds, Collection<Long> teacherIds);
	
	/**
	 * 获取班级小班特定状态的小班数量
	 * @param classId
	 * @param courseId
	 * @param status
	 * @return
	 */
	int getClassDetailLessonCount(Long classId, Long courseId, Integer status);
	
	/**
	 * 批量获取班级下的不同状态的排课数量
	 * @param classIds
	 * @param status
	 * @return 班级Id -> 小班数
	 */
	Map<Long, Integer> getClassDetailLessonCountOfClass(Set<Long> classIds, Set<Integer> status);
	
	/**
	 * 按班型获取排课数
	 * @param courseId
	 * @param subjectId
	 * @param subTypeId
	 * @return
	 */
	int getLessonCountBySubTypeId(Long courseId, Long subjectId, Long subTypeId);

	/**
	 * 获取教师最新时间最近的课程id
	 * @param startTime
	 * @param teacherId
	 * @return
	 */
	public Long getLastestLesson(Long startTime, String teacherId);
}
