/*
 * Carries one enrolled course's report row; Lombok @Data generates its accessors, equals,
 * hashCode, toString and a no-arg constructor.
 */
package com.ixtavan.wedo.dal.finance.dto;

import lombok.Data;

@Data
public class EnrollCourseReportDto {
	private Long id;
	private Long enrollId;
	private Long studentId;
	private Long courseId;
	private String courseName;
	private Long subjectId;
	private String subjectName;
	private int courseType;
	private String courseTypeStr;
	private long realPay;
	private Long enrollTtime;
	private Long coursePrice;

}
