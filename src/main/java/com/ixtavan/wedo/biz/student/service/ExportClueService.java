/*
 * Declares exports of the Tmk clue library, the CC clue library and the student library. Each one
 * writes its output to the given HttpServletResponse instead of returning it.
 */
package com.ixtavan.wedo.biz.student.service;

import com.ixtavan.wedo.sal.student.dto.ClueListReqDto;
import com.ixtavan.wedo.sal.student.dto.StudentListReqDto;

import javax.servlet.http.HttpServletResponse;

/**
 * Every export takes both an id string and a filter DTO, and exportStudent also takes an int type.
 */
public interface ExportClueService {

	/**
	 * 导出销售线索库
	 *
	 * */
	void exportTmkClue(String tmkClueIds, ClueListReqDto clueListReqDto, HttpServletResponse response);

	/**
	 * 导出客服线索库
	 *
	 * */
	void exportCCClue(String ccClueIds, ClueListReqDto clueListReqDto, HttpServletResponse response);

	/**
	 * 导出学生库
	 * */
	void exportStudent(String ids, StudentListReqDto studentListReqDto, int type, HttpServletResponse response);

}
