/*
 * Keeps and queries the occupancy rows through OrgLessonConflictDao. The check and count methods
 * pass their teacher or room, time range and a lesson id straight to the DAO. The update methods
 * rewrite a lesson's rows by lesson_id; they normally touch only rows whose del_status is NORMAL,
 * and the force update touches rows of any status. lessonConflictFlagCheck validates a request,
 * runs both counts and folds them into one LessonConflictEnum.
 */
package com.ixtavan.wedo.sal.schedule.service.impl;

import com.ixtavan.tianxiao.consants.DataStatus;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.schedule.LessonConflictEnum;
import com.ixtavan.wedo.dal.schedule.dao.OrgLessonConflictDao;
import com.ixtavan.wedo.dal.schedule.po.OrgLessonConflict;
import com.ixtavan.wedo.sal.schedule.dto.request.LessonConflictCheckDto;
import com.ixtavan.wedo.sal.schedule.service.OrgLessonConflictService;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The occupancy rows of teachers and rooms: one row per lesson and teacher, with the lesson's room and
 * times. A lesson conflicts with another when they share a teacher or a room and their times overlap.
 */
@Service
public class OrgLessonConflictServiceImpl implements OrgLessonConflictService {

    /**
     * All reads and writes go through this DAO; the service keeps no state of its own.
     */
    @Autowired
    private OrgLessonConflictDao orgLessonConflictDao;

    /**
     * Passes every argument to the DAO as is; unlike the teacher count, an empty teacher
     * collection does not return early here.
     */
    @Override
    public List<OrgLessonConflict> checkTeacherConflict(Collection<Long> teacherIds, Date startTime, Date endTime,
                                                        Long lessonId, PageDto pageDto) {
        return orgLessonConflictDao.queryTeacherLessonConflict(teacherIds, startTime, endTime, lessonId, pageDto);
    }

    @Override
    public List<OrgLessonConflict> checkRoomConflict(Long classRoomId, Date startTime, Date endTime, Long lessonId, PageDto pageDto) {
        return orgLessonConflictDao.queryRoomLessonConflict(classRoomId, startTime, endTime, lessonId, pageDto);
    }

    @Override
    public void saveOrgLessonConflicts(List<OrgLessonConflict> list) {
        orgLessonConflictDao.saveOrgLessonConflicts(list);
    }

    /**
     * No teacher has no conflict.
     */
    @Override
    public int queryTeacherConflictNum(Collection<Long> teacherIds, Date startTime, Date endTime, Long forbiddenLessonId) {
        // Returns 0 without a query when the collection is null or empty, so the DAO is never
        // given an empty id list.
        if (CollectionUtils.isEmpty(teacherIds)) {
            return 0;
        }
        return orgLessonConflictDao.queryTeacherConflictNum(teacherIds, startTime, endTime, forbiddenLessonId);
    }

    @Override
    public int queryRoomConflictNum(Long classRoomId, Date startTime, Date endTime, Long forbiddenLessonId) {
        return orgLessonConflictDao.queryRoomConflictNum(classRoomId, startTime, endTime, forbiddenLessonId);
    }

    /**
     * The lesson's rows take the new teacher.
     */
    @Override
    public void updateOrgLessonConflictForTeacherChange(OrgLessonConflict lessonConflict) {
        // Changes only teacher_id, and only on the lesson's NORMAL rows, so rows in other statuses
        // keep the old teacher.
        Map<String, Object> fields = Maps.newHashMap();
        fields.put("teacher_id", lessonConflict.getTeacherId());
        orgLessonConflictDao.updateLessonConflictByCondition(fields, lessonCondition(lessonConflict, true));
    }

    @Override
    public void updateOrgLessonConflictForTeacherChange(List<OrgLessonConflict> list) {
        // Makes one DAO update per entry, keyed by that entry's lesson id; if two entries share a
        // lesson, they apply in list order and the last one wins.
        for (OrgLessonConflict lessonConflict : list) {
            updateOrgLessonConflictForTeacherChange(lessonConflict);
        }
    }

    /**
     * The lesson's rows take the new room and times.
     */
    @Override
    public void updateOrgLessonConflictForRoomOrTimeChange(OrgLessonConflict lessonConflict) {
        // All three values are sent in the update, so the caller must set room and both times even
        // when only one of them changed.
        Map<String, Object> fields = Maps.newHashMap();
        fields.put("room_id", lessonConflict.getRoomId());
        fields.put("start_time", lessonConflict.getStartTime());
        fields.put("end_time", lessonConflict.getEndTime());
        orgLessonConflictDao.updateLessonConflictByCondition(fields, lessonCondition(lessonConflict, true));
    }

    /**
     * Teacher, room and times together, on every row of the lesson whatever its status.
     */
    @Override
    public void updateOrgLessonConflictsForce(OrgLessonConflict orgLessonConflict) {
        Map<String, Object> fields = Maps.newHashMap();
        fields.put("teacher_id", orgLessonConflict.getTeacherId());
        fields.put("room_id", orgLessonConflict.getRoomId());
        fields.put("start_time", orgLessonConflict.getStartTime());
        fields.put("end_time", orgLessonConflict.getEndTime());
        // Passing false here is what extends the update to rows outside the NORMAL status.
        orgLessonConflictDao.updateLessonConflictByCondition(fields, lessonCondition(orgLessonConflict, false));
    }

    /**
     * Builds the update condition keyed by column name. It always includes lesson_id and adds
     * del_status NORMAL when normalOnly is true; for example, lesson 42 with normalOnly gives
     * lesson_id 42 plus NORMAL's value.
     */
    private Map<String, Object> lessonCondition(OrgLessonConflict lessonConflict, boolean normalOnly) {
        Map<String, Object> condition = Maps.newHashMap();
        condition.put("lesson_id", lessonConflict.getLessonId());
        if (normalOnly) {
            condition.put("del_status", DataStatus.NORMAL.getValue());
        }
        return condition;
    }

    /**
     * Checks the request (which fills its dates), then counts the teacher's and the room's other lessons
     * in its time.
     */
    @Override
    public LessonConflictEnum lessonConflictFlagCheck(LessonConflictCheckDto checkDto) {
        // This has to come before the date getters below, since they read what validate sets.
        checkDto.validate();
        Date startTime = checkDto.getStartTimeDate();
        Date endTime = checkDto.getEndTimeDate();
        Long teacherId = checkDto.getTeacherId();
        Long roomId = checkDto.getRoomId();
        // A null or non-positive teacher id means no teacher, and && then skips the query; a
        // positive id is counted as a one-element set.
        boolean teacherConflict = teacherId != null && teacherId > 0
                && queryTeacherConflictNum(Sets.newHashSet(teacherId), startTime, endTime, checkDto.getLessonId()) > 0;
        boolean roomConflict = roomId != null && roomId > 0
                && queryRoomConflictNum(roomId, startTime, endTime, checkDto.getLessonId()) > 0;
        // Both flags are tested first so that a double conflict is not reported as a teacher
        // conflict only; for example, a busy teacher with a free room gives TEACHER, and neither
        // busy gives NO_CONFLICT.
        if (teacherConflict && roomConflict) {
            return LessonConflictEnum.TEACHER_AND_ROOM;
        } else if (teacherConflict) {
            return LessonConflictEnum.TEACHER;
        } else if (roomConflict) {
            return LessonConflictEnum.ROOM;
        }
        return LessonConflictEnum.NO_CONFLICT;
    }

    @Override
    public void delByLessonIds(List<Long> lessonIds) {
        // Goes through the DAO's updateDelStatus with the lesson ids; the NORMAL-only updates
        // above filter on that same del_status column.
        orgLessonConflictDao.updateDelStatus(lessonIds);
    }
}
