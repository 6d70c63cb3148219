/*
 * Carries a class's lesson counts and two lists of course detail records; Lombok @Data generates
 * accessors, equals, hashCode and toString.
 */
package com.ixtavan.wedo.dal.edu.dto;

import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;

import lombok.Data;

import java.util.List;

@Data
public class ClassCourseDetailDto {

	private int totalLessons;           //总课程数
	private int scheduledLessons;       //已排课符合条件的总课时数
	private int unScheduledLesson;      //未排课符合条件的总课时数
	/**
	 * Both lists start null until set.
	 */
	private List<ClassCourseDetail> unScheduleDetails;
	private List<ClassCourseDetail> unconsumDetails;
	private int consumLessons;          //已消耗总课时数
}
