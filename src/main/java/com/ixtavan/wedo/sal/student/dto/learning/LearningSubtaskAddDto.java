/*
 * One item of a learning task to add: its type code and content.
 */
package com.ixtavan.wedo.sal.student.dto.learning;

import lombok.Data;

@Data
public class LearningSubtaskAddDto {
	//学习任务项类型
	private int type;
	//学习任务项内容
	private String content;
}
