/*
 * Contract for paging one student's records within a class.
 */
package com.ixtavan.wedo.sal.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.sal.dto.ClassStudentRecordDto;

import java.util.List;

public interface ClassStudentRecordService {
	/**
	 * studentId is a primitive long, so null cannot be passed for it, unlike classId.
	 */
	public List<ClassStudentRecordDto> getStudentClassRecord(Long classId, long studentId, PageDto pageDto);
}
