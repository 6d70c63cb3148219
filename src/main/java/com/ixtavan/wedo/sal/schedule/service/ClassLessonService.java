/*
 * Declares the scheduling operations for class lessons: creating lessons for a time span, editing
 * and deleting them, and reading a lesson's details and enrolled students. It also covers
 * reporting a lesson's conflicts, listing lessons by filter or by timetable request, and computing
 * a teacher's free time slots. Several of the listing methods take a PageDto for paging.
 */
package com.ixtavan.wedo.sal.schedule.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.sal.schedule.dto.request.AddCourseLessonRequestDto;
import com.ixtavan.wedo.sal.schedule.dto.request.EditClassLessonDto;
import com.ixtavan.wedo.sal.schedule.dto.request.TimeTableDropListReq;
import com.ixtavan.wedo.sal.schedule.dto.response.CourseDetailRespDto;
import com.ixtavan.wedo.sal.schedule.dto.response.CourseSubTypeDefaultDto;
import com.ixtavan.wedo.sal.schedule.dto.response.DropDownListRespDto;
import com.ixtavan.wedo.sal.schedule.dto.response.FreeTimeTableDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonBaseInfoDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonConflictRespDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonResponseDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonStudentListDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ClassLessonService {
  void addClassLesson(Date startTime, Date endTime, AddCourseLessonRequestDto request);

  LessonBaseInfoDto getLessonDetail(Long id);

  List<LessonStudentListDto> getLessonStudentList(Long id, PageDto pageDto);

  void quitLesson(Long lessonId, Long studentId);

  /**
   * The result maps Integer keys to conflict responses and is paged by pageDto.
   */
  Map<Integer, LessonConflictRespDto> getLessonConflictInfo(Long lessonId, PageDto pageDto);

  List<CourseDetailRespDto> getCourseListInfo(Long classId);

  /**
   * Takes class, room, teacher, course, organization and date filters together with paging.
   */
  List<LessonResponseDto> getClassLessons(Long classId, Long roomId, Long teacherId,
                                              Collection<Long> courseIds, Long orgId,
                                              Date date, PageDto pageDto);

  /**
   * Accepts a collection, so several lessons can be deleted in one call.
   */
  void delLesson(Collection<Long> lessonId);

  DropDownListRespDto getDropDownList(Date startTime, Date endTime, PageDto pageDto);

  List<LessonResponseDto> getTimeTableLessons(TimeTableDropListReq timeTableListReq, PageDto pageDto);

  List<CourseSubTypeDefaultDto> getClassCourseScheduleInfo(Long classId, Long classClassId);

  Collection<Long> getStudentLessonIds(Collection<Long> enrollCoursegroupId);

  /**
   * Pages by an Integer nowPage rather than by a PageDto.
   */
  List<FreeTimeTableDto> getValidTimeList(Long teacherId, Integer nowPage,
                                          Date nowTime, Date slideTime);

  void editLesson(EditClassLessonDto classLesson);
}
