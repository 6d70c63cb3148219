/*
 * Holds a subject's id, name and code for a list, with its number of sub-types.
 */
package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.edu.po.Subject;

import lombok.Data;

@Data
public class SubjectListDto extends IdAndNameDto {
	private String code;
	private int subTypeCount;

	/**
	 * Copies only the id, name and code, so subTypeCount stays 0 until the caller sets it.
	 */
	public static SubjectListDto convertToDto(Subject source) {
		SubjectListDto target = new SubjectListDto();
		target.setId(source.getId());
		target.setName(source.getName());
		target.setCode(source.getCode());
		return target;
	}
}
