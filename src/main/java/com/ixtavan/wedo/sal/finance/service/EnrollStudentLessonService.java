package com.ixtavan.wedo.sal.finance.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.sal.finance.dto.LessonStudentDetailReport;
import com.ixtavan.wedo.sal.finance.dto.LessonStudentStatReport;

/**
 * 学生报名统计相关的接口，不直接提供报名接口
 */
public interface EnrollStudentLessonService {
	
	/**
	 * 查询待消课的课程总数以及金额统计
	 */
	LessonStudentStatReport getStudentUnConsumLessonStat(String studentKeywords, Long schoolId);
	
	/**
	 * 查询待消课的课程明细
	 */
	LessonStudentDetailReport getStudentUnConsumLessonDetail(String studentKeywords, Long schoolId, PageDto pageDto);
}
