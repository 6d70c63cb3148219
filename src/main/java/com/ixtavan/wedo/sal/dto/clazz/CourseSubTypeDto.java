package com.ixtavan.wedo.sal.dto.clazz;

import lombok.Data;

/**
 * Pairs a sub-course's id and name with its teacher's id and name.
 */
@Data
public class CourseSubTypeDto {
	private Long subTypeId; // 小课Id
	private String subTypeName; // 小课名称
	private Long teacherId; // 老师Id
	private String teacherName; // 老师姓名
}
