/*
 * Carries one exam's time together with its predicted and actual scores, both kept as strings.
 */
package com.ixtavan.wedo.dal.student.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class ExamPlanDetailDto {
	private long examTime;
	private String expectExamScore;  //预测分数
	private String realExamScore;    //实际得分
}
