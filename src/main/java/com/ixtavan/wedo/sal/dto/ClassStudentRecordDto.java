package com.ixtavan.wedo.sal.dto;

import lombok.Data;

/**
 * One join/quit record of a student in a class, as shown: the record's fields, the create time in
 * epoch milliseconds and the type's label.
 */
@Data
public class ClassStudentRecordDto {
	private Long id;
	private Long classId;
	private String className;
	private Long studentId;
	private String studentName;
	private String creatorName;
	private int lessonCount;
	private int type;
	private String typeStr;
	private long createTime;
	private String recordContent;
	private String content;
}
