/*
 * Declares conflict detection and bookkeeping for lesson scheduling. The teacher and room checks
 * return conflict records or counts for a time span. The other methods save, update, force-update
 * and delete stored OrgLessonConflict records.
 */
package com.ixtavan.wedo.sal.schedule.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.schedule.LessonConflictEnum;
import com.ixtavan.wedo.dal.schedule.po.OrgLessonConflict;
import com.ixtavan.wedo.sal.schedule.dto.request.LessonConflictCheckDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface OrgLessonConflictService {
  /**
   * Accepts several teacher ids at once and returns conflict records paged by pageDto.
   * queryTeacherConflictNum takes the same kind of inputs but returns only a count.
   */
  List<OrgLessonConflict> checkTeacherConflict(Collection<Long> teacherId, Date statrTime,
                                               Date endTime, Long lessonId, PageDto pageDto);

  List<OrgLessonConflict> checkRoomConflict(Long classRoomId, Date startTime, Date endTime, Long lessonId, PageDto pageDto);

  void saveOrgLessonConflicts(List<OrgLessonConflict> list);

  int queryTeacherConflictNum(Collection<Long> teacherIds, Date startTime, Date endTime, Long forbiddenLessonId);

  int queryRoomConflictNum(Long classRoomId, Date startTime, Date endTime, Long forbiddenLessonId);

  void updateOrgLessonConflictForTeacherChange(OrgLessonConflict lessonConflict);

  /**
   * List overload of the single-record teacher-change update.
   */
  void updateOrgLessonConflictForTeacherChange(List<OrgLessonConflict> list);

  void updateOrgLessonConflictForRoomOrTimeChange(OrgLessonConflict lessonConflict);

  LessonConflictEnum lessonConflictFlagCheck(LessonConflictCheckDto checkDto);

  void delByLessonIds(List<Long> lessonId);

  void updateOrgLessonConflictsForce(OrgLessonConflict orgLessonConflict);
}
