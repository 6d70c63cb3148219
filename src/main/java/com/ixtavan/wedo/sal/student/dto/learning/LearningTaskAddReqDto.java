/*
 * Holds a request to add a student learning task with its subtasks and optional repeat settings.
 * Callers read the repeat unit through a getter that turns the stored integer code into a
 * RepeatUnit and falls back to NONE. Callers check the request with validate, which throws
 * BusinessException at the first rule broken. Start and end times are always required; the repeat
 * fields are checked only when repeating is enabled.
 */
package com.ixtavan.wedo.sal.student.dto.learning;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.schedule.RepeatUnit;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;

import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class LearningTaskAddReqDto {
	//学生id
	private Long studentId;
	//申请提交给老师任务的日期
	private Long taskDate;
	//任务开始时间
	private Long startTime;
	//任务结束时间
	private Long endTime;
	//学习任务项
	private List<LearningSubtaskAddDto> subtasks;
	//是否重复
	private int enableRepeat;
	//重复时间的粒度
	private Integer repeatUnit;
	//具体的周几执行此任务，重复粒度为WeekDIY时必填
	private String weekDays;
	//节数重复时间范围
	private Integer repeatRange;
	//具体的重复节数
	private Integer repeatCount;
	//具体的自定义重复日期，当且仅当repeat_unit==calendar_diy时有效
	private String calendarDays;

	/**
	 * Because this getter is written by hand, Lombok does not generate one for repeatUnit, yet it
	 * still generates the Integer setter. A code for which getByCode returns null yields NONE
	 * rather than null.
	 */
	public RepeatUnit getRepeatUnit() {
		RepeatUnit repeatUnit = RepeatUnit.getByCode(this.repeatUnit);
		if (repeatUnit == null) {
			repeatUnit = RepeatUnit.NONE;
		}
		return repeatUnit;
	}

	public void validate() {
		if (this.startTime != null && this.endTime != null) {
			// Equal times pass, so start 1000 with end 1000 is accepted, while start 1000 with end
			// 999 throws.
			if (this.startTime > this.endTime) {
				throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务结束时间不能早于开始时间");
			}
			// Unlike getRepeatUnit, an unknown unit is rejected here instead of falling back to
			// NONE.
			if(this.enableRepeat == BizConf.TRUE) {
				RepeatUnit repeatUnitObj = RepeatUnit.getByCode(this.repeatUnit);
				if(repeatUnitObj == null) {
					throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "重复的时间粒度错误");
				}
				if(repeatUnitObj == RepeatUnit.CalendarDIY && StringUtils.isEmpty(this.calendarDays)) {
					throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"请勾选日期");
				}
				if(repeatUnitObj == RepeatUnit.WeekDIY && StringUtils.isEmpty(this.weekDays)) {
					throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"请选择每周几重复");
				}
				// CalendarDIY skips both the count and the range checks. For example, repeatCount
				// 100 with WeekDIY throws, while the same 100 with CalendarDIY passes.
				if((this.repeatCount == null || this.repeatCount <= 0 || this.repeatCount > 99) && repeatUnitObj != RepeatUnit.CalendarDIY) {
					throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "重复课节数范围1-99");
				}
				// Zero and null are rejected as well as negative values, so the smallest accepted
				// repeatRange is 1.
				if((this.repeatRange == null || this.repeatRange <= 0) && repeatUnitObj != RepeatUnit.CalendarDIY) {
					throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "重复课节的时间范围不能小于0");

				}
			}
		} else {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务开始时间和结束时间不能为空");
		}
	}
}
