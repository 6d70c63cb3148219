/*
 * Carries a course's lesson totals and consumption amounts. Lombok @Data supplies the accessors,
 * but the explicit constructor stops it from generating a no-arg one, so callers must pass the
 * four figures. The other fields start at zero or null.
 */
package com.ixtavan.wedo.dal.finance.dto;

import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;

import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class EnrollCourseStatisticsDto {

	private int totalLessons = 0;
	private int finishedLessons;
	private int leftLessons;
	private int consumLessons = 0;
	private Long totalConsum = 0L;
	private Long originTotalConsum = 0L;
	private Set<Long> classCourseDetailIds;
	private int joinType;
	private List<EnrollStudentLesson> unconsumLessons;

	public EnrollCourseStatisticsDto(int totalLessons, int consumLessons, Long totalConsum, Long originTotalConsum) {
		this.totalLessons = totalLessons;
		this.consumLessons = consumLessons;
		this.totalConsum = totalConsum;
		this.originTotalConsum = originTotalConsum;
	}

}
