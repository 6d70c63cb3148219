/*
 * Innermost entry of the course detail tree: a sub-type with a default teacher and two int counts,
 * which read 0 until set.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

@Data
public class CourseSubTypeDefaultDto extends IdAndNameDto{

	private IdAndNameDto teacherDefault;

	private int totalCount;

	private int scheduledCount;

}
