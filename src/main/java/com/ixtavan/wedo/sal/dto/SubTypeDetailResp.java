/*
 * Holds a sub-type's id and name together with its subject's id, name and code.
 */
package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

@Data
public class SubTypeDetailResp extends IdAndNameDto {
	private Long subjectId;
	private String subjectName;
	private String code;
}
