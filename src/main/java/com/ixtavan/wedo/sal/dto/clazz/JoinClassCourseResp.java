package com.ixtavan.wedo.sal.dto.clazz;

import java.util.List;

import lombok.Data;

/**
 * Lists a course offered when joining a class, with a selection flag, its lessons and its
 * sub-course entries.
 */
@Data
public class JoinClassCourseResp {
	private Long courseId;
	private String courseName;
	private int isSelected;
	private List<EnrollStudentLessonResp> lessons;
	private List<JoinClassSubTypeResp> subTypes;
}
