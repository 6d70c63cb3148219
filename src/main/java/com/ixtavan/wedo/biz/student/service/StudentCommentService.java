/*
 * Declares student comment operations: paged listing by student and comment type, adding operator
 * or system comments, and reading one comment's detail.
 */
package com.ixtavan.wedo.biz.student.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.sal.student.dto.comment.CommentRequestDto;
import com.ixtavan.wedo.sal.student.dto.comment.CommentResponseDto;

import java.util.List;

public interface StudentCommentService {

	/**
	 * Receives the logged-in user as well as the student id, the comment type and the paging data.
	 */
	public List<CommentResponseDto> getCommentList(BaseLoginUser user, Long studentId, int commentType, PageDto pageDto);

	/**
	 * Only addComment declares throws Exception, so callers must handle or rethrow it.
	 * addSysComment takes no operator id.
	 */
	public Long addComment(Long operatorId, CommentRequestDto dto) throws Exception;
	
	public Long addSysComment(CommentRequestDto dto);
	
	public CommentResponseDto getCommentDetail(Long adminUserId,Long commentId);
}
