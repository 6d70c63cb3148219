/*
 * Declares queries for student-teacher comments keyed by one comment id and narrowed by optional
 * teacher and sub-type ids, plus a paged search over several comment ids.
 */
package com.ixtavan.wedo.dal.office.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.office.po.StudentTeacherComment;

import java.util.Collection;
import java.util.List;

public abstract interface StudentTeacherCommentDao extends CommonDao<StudentTeacherComment> {
	public abstract List<StudentTeacherComment> getTeacherCommentListByCommentId(Long commentId);

	public abstract List<StudentTeacherComment> getTeacherCommentListByCommentId(Long commentId, Long subTypeId);

	public abstract List<StudentTeacherComment> getTeacherCommentListByCommentId(Long commentId, Long teacherId, Long subTypeId);

	/**
	 * The implementation drops null filters and an empty id set, so all-null arguments match every
	 * row.
	 */
	public abstract List<StudentTeacherComment> searchCommentByParams(Collection<Long> commentIds, Long teacherId, Long subTypeId, PageDto pageDto);
}
