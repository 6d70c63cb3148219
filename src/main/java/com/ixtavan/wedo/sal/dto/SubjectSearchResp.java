package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

/**
 * One sub-type under its subject: the subject's id and name, the sub-type in details.
 */
@Data
public class SubjectSearchResp {
	private Long subjectId;
	private String name;
	private long createTime;
	private IdAndNameDto details;
}
