/*
 * Declares the enrollment-record service: paged searches over enrollment records and refund
 * requests, saving and reading records and their refund views, discarding, final payment,
 * per-student course listings, refund application and changing a record's time. Each search and
 * course-list method takes a PageDto next to its filters. Methods that build or read details
 * declare Jackson parse and mapping exceptions plus IOException, so callers must handle those
 * checked exceptions.
 */
package com.ixtavan.wedo.sal.finance.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordAddDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordDetailDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordListDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRefundDetailDto;
import com.ixtavan.wedo.sal.finance.dto.RefundListResp;
import com.ixtavan.wedo.sal.finance.dto.RefundReq;
import com.ixtavan.wedo.sal.finance.dto.SearchEnrollRecordReq;
import com.ixtavan.wedo.sal.finance.dto.StudentCourseLessonDto;
import com.ixtavan.wedo.sal.finance.dto.StudentCourseListDto;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public interface EnrollRecordService {
	public List<EnrollRecordListDto> searchEnrollRecord(SearchEnrollRecordReq req, PageDto pageDto);
	
	public List<EnrollRecordListDto> searchMyEnrollRecord(SearchEnrollRecordReq req, PageDto pageDto);
	
	public List<EnrollRecordListDto> searchStudentEnrollRecord(SearchEnrollRecordReq req, PageDto pageDto);
	
	/**
	 * A single entry point covers both creating and updating a record, chosen by the
	 * implementation from the given dto.
	 */
	public void saveOrUpdate(EnrollRecordAddDto enrollRecordAddDto) throws JsonParseException, JsonMappingException, IOException;
	
	public EnrollRecordDetailDto getDetail(Long id) throws JsonParseException, JsonMappingException, IOException;
	
	/**
	 * Takes both the enrollment id and the refund id, unlike the audit and result views, which
	 * take only the enrollment id.
	 */
	public EnrollRefundDetailDto getRefundDetail(Long enrollId, Long refundId) throws JsonParseException, JsonMappingException, IOException;

	public EnrollRefundDetailDto getAuditRefundDetail(Long enrollId) throws JsonParseException, JsonMappingException, IOException;
	
	public EnrollRefundDetailDto getRefundResult(Long enrollId) throws JsonParseException, JsonMappingException, IOException;

	public void discard(Long id);
	
	public void finalPay(Long id, Double amount) throws JsonParseException, JsonMappingException, IOException;
	
	/**
	 * Rows come back as StudentCourseListDto, whose defaults show a class id of 0 and a
	 * not-in-class name until they are filled.
	 */
	public List<StudentCourseListDto> getStudentCourseList(Long studentId, PageDto pageDto);
	
	public List<StudentCourseLessonDto> getStudentCourseDetail(Long studentId, Long enrollCourseId);
	
	public void refundApply(RefundReq refundReq);
	
	public List<RefundListResp> searchRefund(SearchEnrollRecordReq req, PageDto pageDto);

    void modifyEnrollRecordTime(Long id, Long contractInTime);
 }
