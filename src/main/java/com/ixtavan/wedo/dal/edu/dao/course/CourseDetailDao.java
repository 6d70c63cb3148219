package com.ixtavan.wedo.dal.edu.dao.course;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.edu.po.CourseDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stage details of courses. getCourseDetailByCourseId batches many course ids and groups the lists
 * per course id. queryCourseDetailByCourseId covers one id.
 */
public interface CourseDetailDao extends CommonDao<CourseDetail> {

	/**
	 * 通过课程id查找课程阶段详情
	 * 
	 * @param courseId
	 * @return
	 */
	public Map<Long, List<CourseDetail>> getCourseDetailByCourseId(Collection<Long> courseId);

	/**
	 * 获取小班类型下的详情个数
	 * 
	 * @param subTypeId
	 * @return
	 */
	int getCourseCountBySubTypeId(Long subTypeId);

	/**
	 * 获取班型下的详情
	 * 
	 * @param subTypeId
	 * @return
	 */
	List<CourseDetail> getCourseBySubTypeId(Long subTypeId);
	
	/**
	 * 通过id查询
	 * @param id
	 * @return
	 */
	public List<CourseDetail> queryCourseDetailByCourseId(Long id);

}
