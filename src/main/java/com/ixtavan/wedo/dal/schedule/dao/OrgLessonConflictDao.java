/*
 * Data-access contract for OrgLessonConflict rows. It covers teacher and room conflict lookups
 * over a time window with a lesson id, matching count methods, a bulk save, a delete-status
 * update, and a conditional update driven by two maps.
 */
package com.ixtavan.wedo.dal.schedule.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgLessonConflict;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface OrgLessonConflictDao extends CommonDao<OrgLessonConflict> {

    /**
     * Both maps are String-keyed with Object values, so their keys and value types are not checked
     * at compile time.
     */
    boolean updateLessonConflictByCondition(Map<String, Object> filed, Map<String, Object> condtion);

    List<OrgLessonConflict> queryTeacherLessonConflict(Collection<Long> teacherIds, Date startTime, Date endTime, Long lessonId, PageDto pageDto);

    List<OrgLessonConflict> queryRoomLessonConflict(Long roomId, Date startTime, Date endTime, Long lessonId, PageDto pageDto);

    List<OrgLessonConflict> queryConfilctByTeacherIds(List<Long> teacherIds);

    List<OrgLessonConflict> queryConfilctByClassRoomIds(List<Long> classRoomIds);

    /**
     * queryTeacherConflictNum and queryRoomConflictNum take the same filters as the list queries
     * above, minus the PageDto, and return a primitive int.
     */
    int queryTeacherConflictNum(Collection<Long> teacherIds, Date startTime, Date endTime, Long lessonId);

    int queryRoomConflictNum(Long roomId, Date startTime, Date endTime, Long lessonId);

    void updateDelStatus(Collection<Long> id);

    void saveOrgLessonConflicts(List<OrgLessonConflict> lists);

    List<OrgLessonConflict> queryConflictByLessonId(Long lessonId, PageDto pageDto);

    int getUnfinishedLessonByTeacherId(Long teacherId, Date endTime);
}
