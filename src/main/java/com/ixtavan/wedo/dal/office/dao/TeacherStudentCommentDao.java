/*
 * Declares lookups of teacher-written comments on students by teacher, lesson and student ids, and
 * a per-lesson comment count for one teacher.
 */
package com.ixtavan.wedo.dal.office.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.office.po.TeacherStudentComment;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract interface TeacherStudentCommentDao extends CommonDao<TeacherStudentComment> {
	public abstract TeacherStudentComment getCommentByStudentIdAndLessonId(long teacherId, long lessonId, long studentId);

	public abstract List<TeacherStudentComment> getCommentByTeacherIdAndLessonId(long teacherId, long lessonId);

	public abstract List<TeacherStudentComment> getCommentByStudentIdAndLessonIds(long studentId, Collection<Long> lessonIds);

	/**
	 * Returns a map from lesson id to comment count; lessons with no comments are absent rather
	 * than mapped to zero.
	 */
	public abstract Map<Long, Integer> getLessonCommentCount(long teacherId, Collection<Long> lessonIds);
}
