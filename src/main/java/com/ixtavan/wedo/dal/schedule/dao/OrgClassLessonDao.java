/*
 * Data-access contract for OrgClassLesson rows. It extends CommonDao with lookups by class,
 * course, sub-type, room, teacher, lesson ids and time ranges, counts returned as single numbers
 * or as maps keyed by Long ids, and bulk updates and deletes. Several list queries take a PageDto,
 * and several take trailing String varargs of property names. Several names are overloaded on
 * parameter types, which matters whenever a caller passes null.
 */
package com.ixtavan.wedo.dal.schedule.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.schedule.dto.ClassHour;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgLessonConflict;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface OrgClassLessonDao extends CommonDao<OrgClassLesson> {

    List<OrgClassLesson> queryLessons(Long classId, Long courseId, Long subTypeId);

    /**
     * queryProps comes last because varargs must close the parameter list, after three id
     * collections, a time window, a page and a single lessonId; calling it with no props passes an
     * empty array.
     */
    List<OrgClassLesson> querySignInLessons(Collection<Long> courseIds, Collection<Long> roomIds, Collection<Long> lessonIds, Date startTime, Date endTime, PageDto page, Long lessonId, String... queryProps);

    Map<Long, Integer> getLessonTimemap(Collection<Long> courseIds, Date date, Integer delStatus);

    /**
     * This getLessons overloads the next one, and a call such as getLessons(ids, date, null, null)
     * matches both signatures and fails to compile, so the nulls must be cast to pick one.
     */
    List<OrgClassLesson> getLessons(Collection<Long> courseIds, Date date, Integer delStatus, String... queryProps);

    /**
     * Unlike the overload above, this one takes a start and end time and a PageDto in place of a
     * single date, a delete status and property names.
     */
    List<OrgClassLesson> getLessons(Collection<Long> courseIds, Date startTime, Date endTime, PageDto pageDto);

    List<Long> getLeftLessonIds(Long courseId);

    Integer getLessonCountOfStudent(Long courseId, Long studentId);

    int updateLessonClassRoom(Collection<Long> lessonIds, Long roomId);

    /**
     * Java forbids new Map<String, ?>[n], so callers usually build a raw Map[] and pass it with an
     * unchecked conversion.
     */
    void batchUpdateLessonNumber(Map<String, ?>[] lessonIdNumberMaps);

    /**
     * getFinishLessonCount is overloaded on a Collection<Long> or a Long first parameter, with a
     * Map or an Integer result; getFinishLessonCount(null, status) matches both and does not
     * compile.
     */
    Map<Long, Integer> getFinishLessonCount(Collection<Long> courseIds, Integer delStatus);

    Map<Long, Integer> getLessonCount(Long classId, Long courseId, Collection<Long> subTypeIds, Integer delStatus);

    List<OrgClassLesson> getLessonByCourseIds(List<Long> courseIds);

    /**
     * getClassLessonMap is overloaded on a lesson-id Collection versus a single course id, so a
     * null first argument is ambiguous between them.
     */
    Map<Long, OrgClassLesson> getClassLessonMap(Collection<Long> lessonIds, Integer delStatus, String... props);

    Map<Long, OrgClassLesson> getClassLessonMap(Long courseId, Integer delStatus, String... props);

    /**
     * The Integer result is boxed, so assigning it to an int throws NullPointerException if null
     * comes back.
     */
    Integer getFinishLessonCount(Long courseId, Integer delStatus);

    /**
     * getLessonCount(Long, Integer) and getLessonCount(List<Long>, Date) both take two reference
     * arguments, so getLessonCount(null, null) is ambiguous and must be cast.
     */
    Integer getLessonCount(Long courseId, Integer delStatus);

    List<OrgClassLesson> querylessonsByEndTime(Date startTime, Date endTime, Integer delStatus, PageDto pageDto);

    /**
     * studentId and teacherId are both Long, so swapping them still compiles.
     */
    Map<Long, Integer> getCourseLessonCount(Collection<Long> courseIds, Long studentId, Long teacherId, Date endTime);

    List<Long> filterLessonListByTime(Collection<Long> courseIds, Collection<Long> lessonIds, Date date);

    List<Long> finishLessonId(Collection<Long> lessonIds);

    List<OrgClassLesson> getLeftRoomIdLessons(Long roomId, Date startTime, String... queryProps);

    List<Long> getOrgLessonIds();

    Map<Long, Integer> getCourseAttendCountMap(Collection<Long> courseIds);

    Map<Long, Integer> getStudentAttendCountMap(Collection<Long> userIds);

    List<Long> filterLessonList(Collection<Long> courseIds, Collection<Long> teacherIds);

    List<Long> queryFinishedLessonIds(Long teacherId, Date startTime, Date endTime);

    List<ClassHour> queryFinishedLessonCountByTeacherIds(Collection<Long> teacherIds, Date startTime, Date endTime);

    List<ClassHour> queryTeacherClassHourList(Collection<Long> lessonIds, Long teacherId, PageDto page, boolean groupByCourse);

    Map<Long, List<OrgClassLesson>> getLessonMapByCourseAndLessonIds(Collection<Long> courseIds, Collection<Long> lessonIds);

    ClassHour queryTeacherClassHour(Collection<Long> lessonIds, Long teacherId);

    Integer getLessonTotal(Date startTime, Date endTime);

    Integer getLessonCount(List<Long> courseIds, Date endTime);

    List<OrgClassLesson> querylessonsByStartTime(Date startTime, Long courseId);

    /**
     * querylessonsByStartTime and queryEndedlessons each come in a single-course form returning a
     * List and a multi-course form returning a Map<Long, List<OrgClassLesson>>; a null course
     * argument cannot choose between the two forms.
     */
    List<OrgClassLesson> queryEndedlessons(Long courseId);

    Map<Long, List<OrgClassLesson>> querylessonsByStartTime(Date startTime, Collection<Long> courseIds);

    Map<Long, List<OrgClassLesson>> queryEndedlessons(Collection<Long> courseIds);

    List<Long> getOrgCourseIdList(Date startTime, Date endTime, Collection<Long> courseIds);

    /**
     * queryByParams, queryByClassRooms and queryForSelectCourse each take three List<Long>
     * arguments in different orders, so passing them in the wrong order compiles without warning.
     */
    List<OrgClassLesson> queryByParams(List<Long> teacherLessonIds, List<Long> confictLessonIds, List<Long> courseIds);

    List<OrgClassLesson> queryByClassRooms(List<Long> classRoomIds, List<Long> courseIds, List<Long> confictLessonIds);

    List<OrgClassLesson> queryForSelectCourse(List<Long> classRoomIds, List<Long> confictLessonIds, List<Long> teacherLessonIds);

    OrgClassLesson getByIdForUpdate(Long id);

    void deleteByCourseIds(Collection<Long> courseIds);

    void updateDelByLessonIds(Collection<Long> lessonIds);

    List<OrgLessonConflict> getflushConflictData();

    List<OrgClassLesson> getOrgClassLessonList(Collection<Long> courseIds);

    List<OrgClassLesson> getOrgClassLessonsByStartTime(Date startTime, Date endTime, PageDto pageDto);

    List<OrgClassLesson> getOrgClassLessonsByUpdateTime(Date startTime, Date endTime, PageDto pageDto);

    /**
     * classId, courseId, subTypeId and roomId are all Long, so the compiler cannot catch an
     * argument placed in the wrong slot.
     */
    List<OrgClassLesson> queryLessonsByParams(Long classId, Long courseId, Long subTypeId, Collection<Long> ids, Long roomId, Date start, PageDto pageDto);

    List<OrgClassLesson> queryLessonByParams(Collection<Long> classIds, Collection<Long> roomIds, Collection<Long> lessonIds, Date startTime, Date endTime, PageDto pageDto);

    /**
     * getTotalConsumLessonsCount takes the same two Dates as getConsumLessons below but returns a
     * primitive int count instead of a page of rows.
     */
    int getTotalConsumLessonsCount(Date startTime, Date endTime);

    List<OrgClassLesson> getConsumLessons(Date startTime, Date endTime, PageDto pageDto);

    int getLessonCountInRoom(Long roomId);

    /**
     * getUnstartLessonIds and getFinishedLessonIds take the reference time from the caller as now.
     */
    Collection<Long> getUnstartLessonIds(Date now);

    Collection<Long> getFinishedLessonIds(Date now);

    /**
     * The statuses arrive as a Set<Integer>, so duplicate statuses collapse before the call.
     */
    List<OrgClassLesson> getLessonsByIdsAndStatus(Collection<Long> lessonIds, Set<Integer> statuses);

    List<OrgClassLesson> getLessonsByClassId(Long classId);

    List<Long> getClassIdsByIdsOrderStartTime(Collection<Long> lessonIds);

    List<OrgClassLesson> getLessonByTime(Date startTime, Date endTime, PageDto pageDto);

    /**
     * getTotalLessonByTime takes the same range as getLessonByTime and returns a primitive int
     * rather than a list.
     */
    int getTotalLessonByTime(Date startTime, Date endTime);
}
