/*
 * Declares lesson comment lookups on top of CommonDao, either by a single lesson id or by a batch
 * of lesson ids in one call.
 */
package com.ixtavan.wedo.dal.office.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.office.po.LessonComment;

import java.util.Collection;
import java.util.List;

public abstract interface LessonCommentDao extends CommonDao<LessonComment> {
	public abstract LessonComment getCommentByLesson(long lessonId);

	public abstract List<LessonComment> getCommentByLessonIds(Collection<Long> lessonIds);
}
