/*
 * Response DTO that pairs an id and name with a list of course detail entries; Lombok generates
 * the accessors.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

import java.util.List;

@Data
public class ClassScheduleDetailDto extends IdAndNameDto{


	private List<CourseDetailRespDto> courseDetails;

}
