/*
 * Element type of ClassScheduleDetailDto.courseDetails: a course's id and name, its sub-type
 * entries and a default room reference.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

import java.util.List;

@Data
public class CourseDetailRespDto extends IdAndNameDto{


	private List<CourseSubTypeDefaultDto> courseSubTypes;

	private IdAndNameDto roomDefault;


}
