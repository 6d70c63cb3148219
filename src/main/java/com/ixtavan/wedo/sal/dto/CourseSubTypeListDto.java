package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

/**
 * A sub-type with its subject's id, name and code.
 */
@Data
public class CourseSubTypeListDto extends IdAndNameDto {
	private Long subjectId;
	private String subjectName;
	private String code;
	private long createTime;
}
