/*
 * One teacher list row: numeric phase type and status each paired with a display string, plus
 * mobile and schedule text.
 */
package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

@Data
public class TeacherListResp  extends IdAndNameDto{
	//教师手机号
	private String mobile;
	//教师所属阶段类型
	private int phaseType;
	//教师所属阶段类型描述
	private String phaseTypeStr;
	//教师所属阶段科目描述
	private String content;
	//教师状态
	private int status;
	//教师状态描述
	private String statusStr;
	//排课描述
	private String scheduleStr;
}
