/*
 * Data-access contract for OrgTeacherLesson rows: lookups by teacher, lesson and class ids and
 * time ranges, maps from lesson ids to teacher rows or ids, monthly and unfinished counts, a
 * removal by lesson ids, and stats and details filtered by teacher name.
 */
package com.ixtavan.wedo.dal.schedule.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.schedule.dto.LessonCourseTypeSubItemDto;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface OrgTeacherLessonDao extends CommonDao<OrgTeacherLesson> {

    /**
     * queryTeacherLessons has two overloads, a teacher-id collection with optional props returning
     * rows and a single teacher id returning List<Long>; queryTeacherLessons(null) resolves to the
     * Long form, because a varargs form is considered only when no fixed-arity match exists.
     */
    List<OrgTeacherLesson> queryTeacherLessons(Collection<Long> teacherIds, String... queryProps);

    List<OrgTeacherLesson> queryTeacherLessonsByLessonIds(String query, Collection<Long> lessonIds, String... queryProps);

    /**
     * A Map<Long, Long> holds at most one value per lesson key, unlike getUserIds, which returns a
     * List for one lesson.
     */
    Map<Long, Long> queryLessonTeacherIdMap(Collection<Long> lessonIds);

    List<Long> getUserIds(Long lessonId);

    List<Long> getUserIdsByLessonIds(Collection<Long> lessonIds);

    List<Long> queryTeacherLessons(Long teacherId);

    boolean isTeacherInLesson(Long lessonId, Long userId);

    List<OrgTeacherLesson> getByLessonId(Long lessonId);

    Map<Long, List<Long>> getTeacherLessonByStartTime(Date startTime, Date endTime);

    Map<Long, List<Long>> getTeacherLessonByEndTime(Date startTime, Date endTime);

    int countTeacherLessonByMonth(Long teacherUserId, Date startTime, Date endTime);

    Map<Long, OrgTeacherLesson> getOrgTeacherLessonMapByLessonIds(Collection<Long> lessonIds);

    List<OrgTeacherLesson> queryByLessonIds(Collection<Long> classLessonIds);

    void delTeacherFromLesson(Collection<Long> lessonIds);

    List<OrgTeacherLesson> queryLessonByParams(Long classId, Long courseId, Long subTypeId, Collection<Long> teacherIds);

    List<OrgTeacherLesson> queryTeacherLessonByTime(Long teacherId, Date startTime, Date endTime);

    int queryClassCountByTeacher(Long teacherId);

    List<OrgTeacherLesson> queryLessonsByTime(Date startTime, Date endTime, PageDto pageDto);

    int queryTotalLessons(Date startTime, Date endTime);

    int queryTeacherUnfinishedLessonCount(Long teacherId);

    /**
     * Filters by teacherName as a String rather than an id and returns LessonCourseTypeSubItemDto
     * rows instead of entities.
     */
    List<LessonCourseTypeSubItemDto> getTeacherLessonStat(String teacherName, Date startTime, Date endTime);

    List<OrgTeacherLesson> getTeacherLessonDetail(String teacherName, Date startTime, Date endTime, PageDto pageDto);

    /**
     * teacherId is a primitive long here, so passing a null Long throws NullPointerException on
     * unboxing, while the other methods take Long.
     */
    List<OrgTeacherLesson> getTeacherLessonReport(long teacherId, Date startTime, Date endTime, PageDto pageDto);

    OrgTeacherLesson getLastestLesson(Long teacherId, Date now);
}
