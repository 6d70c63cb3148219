package com.ixtavan.wedo.sal.dto.clazz;

import lombok.Data;

/**
 * Describes one enrolment lesson: its id, position, status, sub-course and lock flag.
 */
@Data
public class EnrollStudentLessonResp {
	private Long id;
	private int index;
	private int lessonStatus;
	private Long subTypeId;
	private String subTypeName;
	private int isLock;
}
