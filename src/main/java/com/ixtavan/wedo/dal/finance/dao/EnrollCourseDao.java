/*
 * Declares the queries on enroll_course records, the courses tied to each enrollment, on top of
 * the generic CommonDao. Queries select by course, enrollment or locked class, mostly with an
 * optional lock flag. Some exclude refunded rows while others keep them. EnrollCourseDaoImpl
 * implements them with the shared SQL builder, and the report methods at the end with raw SQL
 * joined to enroll_record.
 */
package com.ixtavan.wedo.dal.finance.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.finance.dto.EnrollCourseReportDto;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 报班课程信息访问
 */
public interface EnrollCourseDao extends CommonDao<EnrollCourse> {

    /**
     * 加载课程的报名信息
     * @param courseIds
     * @return
     */
    List<EnrollCourse> searchEnrollCourseByCourseId(Collection<Long> courseIds, Integer isLock);

    /**
     * 批量加载课程的报名信息 包括已经退费的
     * @param courseIds
     * @return
     */
    List<EnrollCourse> getEnrollCourseByCourseId(Collection<Long> courseIds);

    /**
     * 根据课程Id获取锁定的报名课程信息
     * @param enrollIds 报名信息Id
     * @param isLock 是否锁定
     * @return 报名课程集合
     */
    List<EnrollCourse> searchEnrollCourseByCourseId(Collection<Long> enrollIds, Collection<Long> courseIds, Integer isLock);

    List<EnrollCourse> getEnrollCourses(int isLock);

    List<EnrollCourse> getEnrollCourseByClassId(Long classId, int isLock, Integer isRefund);

    /**
     * Keyed by enrollment id; ids with no course rows get no entry.
     */
    Map<Long, List<EnrollCourse>> getEnrollCourseByEnrollIds(Collection<Long> enrollIds);

    List<EnrollCourse> getEnrollCourseByEnrollId(Long enrollId);

    /**
     * 分页加载报名课程信息
     * @param enrollIds
     * @param pageDto
     * @return
     */
    List<EnrollCourse> getEnrollCourseByPagination(Collection<Long> enrollIds, PageDto pageDto);

    /**
     * 统计一个班级锁定的报名课程数量
     * @param classId
     * @return
     */
    int getLockedCourseCountByClass(Long classId);

    EnrollCourse getEnrollCourse(Long enrollId, Long courseId);

    /**
     * Maps each class id to its number of distinct paying, non-refunded students.
     */
    Map<Long, Integer> batchQueryClassStudentCount(Collection<Long> classIds);
    
    //=============报表===
    List<EnrollCourseReportDto> queryEnrollCourse(Long subjectId, Integer courseType, Long schoolId, Date startTime, Date endTime, PageDto pageDto);

    /**
     * Total for the same filters as queryEnrollCourse, for paging its results.
     */
    int getTotalCountEnrollCourse(Long subjectId, Integer courseType, Long schoolId, Date startTime, Date endTime);

	/**
	 * Counts every course row of the student's enrollments, with no pay type or time filter.
	 */
	int getTotalCountEnrollCourse(Long studentId);
}
