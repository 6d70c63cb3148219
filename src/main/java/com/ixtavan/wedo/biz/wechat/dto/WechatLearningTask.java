/*
 * Lombok data holder for one learning subtask: content, start and end times, a preformatted range
 * string, and nested student feedback.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import lombok.Data;

@Data
public class WechatLearningTask {
	private Long learningTaskId;
	private Long learningSubtaskId;
	private Integer learningSubtaskType;
	private String learningSubtaskTypeStr;
	private String content;
	private Long startTime;
	private Long endTime;
	private String timeRangeStr;
	
	private WechatStudentFeedback wechatStudentFeedback;
}
