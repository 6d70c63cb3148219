package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

/**
 * A course item: the sub-type's id and name, and its number as sent by the front end, a lesson
 * count or a price in yuan depending on the course type.
 */
@Data
public class IdAndNumDto extends IdAndNameDto {
	private String number;
}
