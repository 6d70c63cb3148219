/*
 * Declares lesson feedback operations: a teacher's comment on a whole lesson, a teacher's comment
 * on one student in a lesson, and reads of either, including a batch read keyed by lesson id.
 */
package com.ixtavan.wedo.sal.office.service;

import com.ixtavan.wedo.dal.office.dto.TeacherStudentCommentDto;
import com.ixtavan.wedo.sal.office.dto.LessonCommentReqDto;

import java.util.Collection;
import java.util.Map;

public interface LessonCommentService {
	
	/**
	 * 老师上课反馈
	 */
	public long comment(long userId, LessonCommentReqDto dto);

	public long comment(long creatorId, TeacherStudentCommentDto dto);

	public LessonCommentReqDto getCommentDetail(long lessonId);
	
	public TeacherStudentCommentDto getLessonStudentComment(long id);

	Map<Long,LessonCommentReqDto> getCommentDetailAndCache(Collection<Long> lessonIds);
}
