/*
 * One learning task as listed: its date and time span with a display string, its items both joined
 * into content and as rows, and its assistant.
 */
package com.ixtavan.wedo.sal.student.dto.learning;

import com.ixtavan.wedo.dal.student.po.StudentLearningSubtask;

import java.util.List;

import lombok.Data;

@Data
public class LearningTaskListRespDto {
	private Long id;
	private Long taskDate;
	private Long startTime;
	private Long endTime;
	private String timeRangeStr;
	//各学习任务项拼接的内容
	private String content;
	private List<StudentLearningSubtask> subtasks;
	private Long assistantId;
	private String assistantName;
}
