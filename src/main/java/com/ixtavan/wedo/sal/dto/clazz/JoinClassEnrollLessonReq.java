package com.ixtavan.wedo.sal.dto.clazz;

import java.util.Collection;

import lombok.Data;

/**
 * Asks to enrol in one course's class-course detail entries, given by their ids.
 */
@Data
public class JoinClassEnrollLessonReq {
	private Long courseId;
	private Collection<Long> classCourseDetailIds;
}
