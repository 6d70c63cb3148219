package com.ixtavan.wedo.biz.student.service;

import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectCommentResp;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectReq;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectResp;

import java.util.List;

/**
 * Methods taking a long id work on one tracking sheet. Those taking studentId return lists or
 * counts for one student.
 */
public interface TeachEffectService {
	/**
	 * 添加学习效果跟踪表
	 * 
	 * @param dto
	 * @return
	 */
	long addTeachEffect(TeachEffectReq dto);

	/**
	 * 编辑学习效果跟踪表
	 * 
	 * @param dto
	 * @return
	 */
	long editTeachEffect(TeachEffectReq dto);

	/**
	 * 根据id查询学习效果跟踪表详细信息
	 * 
	 * @param id
	 * @return
	 */
	TeachEffectResp detailTeachEffect(long id);

	/**
	 * 删除学习效果跟踪表详细信息
	 * 
	 * @param id
	 * @return
	 */
	long delTeachEffect(long id);

	/**
	 * 根据学生id查询学习效果跟踪表列表(结课 ...)
	 * 
	 * @param studentId
	 * @return
	 */
	List<TeachEffectResp> getFinalTeachEffectList(long studentId);

	/**
	 * 历史学习效果跟踪表(听课 ...)
	 * 
	 * @param studentId
	 * @return
	 */
	List<TeachEffectResp> getHistoryTeachEffectList(long studentId);

	/**
	 * 学生学习效果跟踪表
	 * 
	 * @param studentId
	 * @return
	 */
	List<TeachEffectResp> getTeachEffectList(long studentId);

	/**
	 * 查询学习效果机构老师
	 * 
	 * @param studentId
	 * @return
	 */
	List<IdAndNameDto> getStudentTeacherList(long studentId);

	/**
	 * 根据学生id查询没有班主任或助教评论的数量
	 * 
	 * @param studentId
	 * @return
	 */
	Integer getTeachEffectCountNoComment(long studentId);

	/**
	 * This is keyed by the tracking sheet id, not by studentId like the list methods above.
	 */
	List<TeachEffectCommentResp> getComments(long teachEffectId);
}
