/*
 * Holds a request to create or edit a lesson, checks its fields with validate(), and builds an
 * OrgClassLesson with conver2Po. The caller turns startDay with startTime and endTime into Dates
 * and passes them to conver2Po. Repeat settings are checked only when repeating is switched on.
 * getRepeatUnit turns the stored repeat code into a RepeatUnit, and validate() reads the code
 * through it.
 */
package com.ixtavan.wedo.sal.schedule.dto.request;

import com.ixtavan.tianxiao.consants.DataStatus;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.schedule.RepeatUnit;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;

import java.text.ParseException;
import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 新增/编辑 课程课节信息
 */
@Data
public class AddCourseLessonRequestDto {
    /**
     * 允许为空，如果不为空则表示修改课节信息，否则为新增课节信息
     */
    private Long lessonId;
    /**
     * 上课日期，时间戳
     */
    private Long startDay;
    /**
     * 日历中勾选的日期，按日历重复的时候使用
     */
    private String calendarDays;
    /**
     * 上课时间，格式HH:mm
     */
    private String startTime;
    /**
     * 下课时间，格式HH:mm
     */
    private String endTime;
    /**
     * 是否重复，BizConf.TRUE 表示重复
     */
    private int enableRepeat;
    /**
     * 重复的时间单元，无法识别时按不重复处理
     */
    private Integer repeatUnit;
    /**
     * 每周的几天，按周重复的时候使用
     */
    private String weekDays;
    /**
     * 重复范围
     */
    private Integer repeatRange;
    /**
     * 重复课节数
     */
    private Integer repeatCount;
    private Long classId;
    /**
     * 班级Id
     */
    private Long courseId;
    /**
     * 教室Id
     */
    private Long roomId;
    /**
     * 老师Id
     */
    private Long teacherId;
    /**
     * 课程类型ID
     */
    private Long subTypeId;

    /**
     * Replaces the Lombok getter so callers get an enum rather than the raw code, with
     * RepeatUnit.NONE whenever RepeatUnit.getByCode finds no match.
     */
    public RepeatUnit getRepeatUnit() {
        RepeatUnit ret = RepeatUnit.getByCode(repeatUnit);
        if(ret==null){
            ret= RepeatUnit.NONE;
        }
        return ret;
    }

    /**
     * Copies only lessonId (null means a new lesson), courseId, roomId and the two Dates passed
     * in; the class, teacher, course type and repeat fields are not carried over. It marks the row
     * as DataStatus.NORMAL and sets the update time to the current time.
     */
    public OrgClassLesson conver2Po(Date startTime, Date endTime) {
        OrgClassLesson orgClassLesson = new OrgClassLesson();
        orgClassLesson.setId(lessonId);
        orgClassLesson.setCourseId(courseId);
        orgClassLesson.setDelStatus(DataStatus.NORMAL.getValue());
        orgClassLesson.setEndTime(endTime);
        orgClassLesson.setRoomId(roomId);
        orgClassLesson.setStartTime(startTime);
        orgClassLesson.setUpdateTime(new Date());
        return orgClassLesson;
    }

    /**
     * 校验参数
     */
    public void validate() {
        // startDay must be a positive timestamp, so zero is rejected as well as null.
        if (startDay == null || startDay <= 0L) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课节开始日期不能为空");
        }

        // Only null or negative ids fail here, so a courseId of 0 passes.
        if (courseId == null || courseId < 0L) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级的ID不正确");
        }

        if (StringUtils.isBlank(startTime) || StringUtils.isBlank(endTime)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课节开始时间和结束时间不能为空");
        }

        // Both times are parsed as HH:mm on the same base day, and only a start strictly after the
        // end fails: 09:00 to 08:30 is rejected, but 09:00 to 09:00 passes. The BusinessException
        // thrown inside escapes the catch, which handles only ParseException and reports it as a
        // format error.
        try {
            if (DateUtils.parseDate(startTime, "HH:mm").after(DateUtils.parseDate(endTime, "HH:mm"))) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课节结束时间不能早于开始时间");
            }
        } catch (ParseException e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上课/下课时间格式错误");
        }

        // Repeat fields are checked only when enableRepeat equals BizConf.TRUE, so all of them are
        // ignored for a single lesson.
        if (enableRepeat == BizConf.TRUE.intValue()) {
            RepeatUnit repeatUnit = this.getRepeatUnit();
            if (repeatUnit == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "重复的时间粒度错误");
            }

            if (repeatUnit == RepeatUnit.CalendarDIY && StringUtils.isEmpty(calendarDays)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请勾选日期");
            }

            if (repeatUnit == RepeatUnit.WeekDIY && StringUtils.isEmpty(weekDays)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请选择每周几重复");
            }

            // The count must be between 1 and 99 unless the unit is CalendarDIY, which skips both
            // this check and the range check below. For example, a repeatCount of 100 fails with
            // WeekDIY but passes with CalendarDIY.
            if (repeatCount == null || repeatCount <= 0 || repeatCount > 99) {
                if (repeatUnit != RepeatUnit.CalendarDIY) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "重复课节数范围1-99");
                }
            }

            // The range must be positive, again except for CalendarDIY.
            if (repeatRange == null || repeatRange <= 0) {
                if (repeatUnit != RepeatUnit.CalendarDIY) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "重复课节的时间范围不能小于0");
                }
            }
        }
    }
}
