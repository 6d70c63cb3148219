/*
 * Declares queries and updates on EnrollStudentLesson rows, addressed by the enrollment, course,
 * class, schedule and student ids in the method parameters. Most lookups filter by consumption
 * state, passed either as a single Integer or as a collection of type codes. They return entity
 * lists, counts or maps of counts keyed by id. Writes lock lessons, unlock them by id, and quit a
 * class or lesson. The reporting methods at the end return LessonStudentStatReportDetail rows,
 * with a paged detail query and a matching count.
 */
package com.ixtavan.wedo.dal.finance.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.finance.dto.EnrollCourseStatisticsDto;
import com.ixtavan.wedo.dal.finance.dto.LessonStudentStatReportDetail;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EnrollStudentLessonDao extends CommonDao<EnrollStudentLesson> {

    /**
     * 统计在课数量
     * @param classId
     * @return
     */
    int getEnrollInClassCount(Long courseId, Long classId);

    EnrollCourseStatisticsDto getEnrollEnrollStatistics(Long enrollId, Long courseId);

    List<EnrollStudentLesson> getEnrollCourseLessons(Long enrollId, Long courseId);

    List<EnrollStudentLesson> getEnrollUnconsumLessons(Long enrollId);

    int getEnrollCourseLessonCount(Long studentId, Integer isConsume);

    /**
     * This overload takes collections of enrollment and course ids; the next one takes single ids
     * plus a student and paging.
     */
    List<EnrollStudentLesson> getStudentLessonsByParams(Collection<Long> enrollIds, Collection<Long> courseIds, Integer isConsum);

    List<EnrollStudentLesson> getStudentLessonsByParams(Long studentId, Long enrollId, Long courseId, Integer isConsum, PageDto pageDto);

    List<EnrollStudentLesson> getStudentLessonByEnrollIds(Long enrollId, Long classId);

    /**
     * Locking takes the lesson entities, while unlocking below takes only their ids.
     */
    void lockEnrollStudentLessons(List<EnrollStudentLesson> courses);

    void unlockEnrollStudentLessons(Collection<Long> ids);

    /**
     * There are two quitClass overloads: one by record and enrollment, the other by class,
     * student, enrollment and course; both return an int.
     */
    int quitClass(Long recordId, Long enrollId);

    int quitClass(Long classId, Long studentId, Long enrollId, Long courseId);

    int getUnconsumLessonCount(Long classId, Long enrollId);

    List<EnrollStudentLesson> getStudentEnrollLessons(Collection<Long> studentIds);

    Map<Long, Integer> getEnrollStudentCount(Collection<Long> courseIds);

    Map<Long, Integer> getClassStudentCount(Collection<Long> classIds);

    /**
     * Takes an array of named-value maps rather than entities.
     */
    void quitLesson(Map<String, ?>[] maps);

    List<EnrollStudentLesson> getEnrollStudentLessons(Long classId, Collection<Long> enrollIds);

    List<EnrollStudentLesson> getEnrollStudentLessonByPagination(Long classId, PageDto pageDto);

    /**
     * The isConsumTypes collections in this and later methods select several consumption states at
     * once, unlike the single Integer used above.
     */
    int getStudentCountByClassId(Long classId, Collection<Integer> isConsumTypes);

    List<EnrollStudentLesson> getClassStudentLesson(Long enrollId, Long classId, Collection<Integer> isConsumTypes);

    List<EnrollStudentLesson> getClassStudentLesson(Long studentId, Long enrollId, Long scheduleId, Long classId, Collection<Integer> isConsumeType);

    List<EnrollStudentLesson> getCourseStudentLesson(Long classId, Long scheduleId, Collection<Integer> isConsumTypes);

    Collection<Long> getStudentListByClassId(Long classId, String studentName, Collection<Integer> isConsumTypes);

    long getTotalConsumPrice(Long studentId);

    Collection<Long> getJoinClassStudentIds(Collection<Long> courseIds);

    Double getConsumPriceByEnrollId(Long enrollId);

    List<EnrollStudentLesson> getEnrollInClassLessons(Set<Long> enrollIdList);


    Map<Long, Integer> getConsumLessonCountOfCourse(long courseId, Collection<Long> collection,
            Collection<Integer> isConsumTypes);

    Map<Long, Integer> getConsumLessonsBySubTypeId(Long subjectId, Long subTypeId);

    Map<Long,Integer> getLessonCountByStudentIds(Set<Long> studentIds,Collection<Integer> isConsumTypes);

    int getStudentClassLessonCount(Long classId, Long courseId, Long enrollId, Integer isConsum);

    int getClassLessonStuentCount(Long classId, Collection<Integer> isConsumTypes);

    /**
     * 统计学生的在课/结束课未消课时
     */
    List<LessonStudentStatReportDetail> queryStudentUncomsuStat(Collection<Long> studentIds,
            Collection<Integer> courseTypes, Collection<Integer> isConsumTypes);
    
    /**
     * Overload without the student id collection.
     */
    List<LessonStudentStatReportDetail> queryStudentUncomsuStat(Collection<Integer> courseTypes, Collection<Integer> isConsumTypes);

    /**
     * 统计学生的在课/结束课未消课时
     */
    List<LessonStudentStatReportDetail> queryStudentUncomsuDetail(Collection<Long> studentIds,
            Collection<Integer> courseTypes, Collection<Integer> isConsumTypes, PageDto pageDto);

    /**
     * Count companion to queryStudentUncomsuDetail, taking the same filters without paging.
     */
    int queryStudentUncomsuDetailCount(Collection<Long> studentIds, Collection<Integer> courseTypes, Collection<Integer> isConsumTypes);

}
