package com.ixtavan.wedo.sal.dto;

import lombok.Data;

/**
 * One item of a course as searched: the detail row's fields, with the price in yuan.
 */
@Data
public class CourseDetailDto {
	private Long subTypeId;
	private String subTypeName;
	private int amount;
	private Double price;
}
