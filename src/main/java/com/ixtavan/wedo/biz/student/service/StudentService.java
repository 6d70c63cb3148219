/*
 * Declares student-library operations. These are editing, detail and summary lookup, filtered and
 * id-string list queries, and bulk import. They also cover assignment to advisers, Tmk staff or
 * assistants, WeChat openId lookups and status updates.
 */
package com.ixtavan.wedo.biz.student.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.student.dto.StudentImportReqDto;
import com.ixtavan.wedo.biz.student.dto.StudentTitleRespDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseInfoDto;
import com.ixtavan.wedo.sal.student.dto.StudentListReqDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;
import com.ixtavan.wedo.sal.student.dto.wechat.WechatStudentListDto;

import java.util.List;

/**
 * The two filtered list queries pair an isPage flag with a PageDto, while getStudentListByIds
 * takes only the flag.
 */
public interface StudentService {

	/**
	 * 删除分配者 --- 只修改职责(分配)可以修改
	 * 
	 * @param baseDto
	 * @return
	 */
	long editMyStudentInfo(StudentBaseDto baseDto);

	/**
	 * 修改分配者：销售
	 * 
	 * @param baseDto
	 * @return
	 */
	long editAllStudentInfo(StudentBaseDto baseDto);

	/**
	 * get detailed info
	 * 
	 * @param studentId
	 * @return
	 */
	StudentListResponseDto detailStudentInfo(long studentId);

	/**
	 * get basic student info
	 * */
	StudentTitleRespDto titleStudentInfo(long studentId);

	/**
	 * 销售自己学生库查询
	 * 
	 * @param dto
	 */
	List<StudentListResponseDto> getMyStudentsList(StudentListReqDto dto, boolean isPage, PageDto pageDto);

	/**
	 * 根据查询条件查询
	 * 
	 * @param dto
	 * @return
	 */
	List<StudentListResponseDto> getAllStudentList(StudentListReqDto dto, boolean isPage, PageDto pageDto);

	/**
	 * 根据studentId串查询
	 * 
	 * @param idsStr
	 * @return
	 */
	List<StudentListResponseDto> getStudentListByIds(String idsStr, boolean isPage);

	/**
	 * 批量上传学生信息
	 * 
	 * @param dto
	 */
	void importStudentInfos(StudentImportReqDto dto, Long tmkId);

	/**
	 * All three allocation methods take the same shape of arguments: an id string, the target
	 * person's id and an int type.
	 */
	void allocStudentToAdviser(String studentIds, long serverId, int type);

	void allocStudentToTmk(String studentIds, long tmkId, int type);

	void allocStudentToAssistant(String studentIds, long assistantId, int type);

	/**
	 * Unlike the list queries, this takes nullable schoolId and adviserId filters and a PageDto,
	 * with no isPage flag.
	 */
	List<StudentBaseInfoDto> getStudentBaseInfo(String studentIds, Integer schoolId, Long adviserId, PageDto pageDto);

	/**
	 * Both openId lookups declare throws Exception, and only this one also filters by a nullable
	 * schoolId.
	 */
	List<WechatStudentListDto> getStudentListsByOpenId(String openId, Integer schoolId) throws Exception;

	List<WechatStudentListDto> getStudentParentListsByOpenId(String openId) throws Exception;

	/**
	 * studentId is primitive while status is boxed, so the signature allows a null status.
	 */
	void modifyStudentStatus(long studentId, Integer status);

}
