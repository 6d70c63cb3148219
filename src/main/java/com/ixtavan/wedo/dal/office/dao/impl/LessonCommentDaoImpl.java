/*
 * Reads lesson comments either for one lesson with an equality match or for many lessons with a
 * single IN condition on lessonId.
 */
package com.ixtavan.wedo.dal.office.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.office.dao.LessonCommentDao;
import com.ixtavan.wedo.dal.office.po.LessonComment;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class LessonCommentDaoImpl extends JdbcTemplateDaoSupport<LessonComment> implements LessonCommentDao {
	/**
	 * Looks up the comment for one lesson by its id and returns the single row through
	 * uniqueResult.
	 */
	public LessonComment getCommentByLesson(long lessonId) {
		SingleSqlBuilder<LessonComment> builder = createSqlBuilder();
		builder.eq("lessonId", lessonId);
		return uniqueResult(builder);
	}

	public List<LessonComment> getCommentByLessonIds(Collection<Long> lessonIds) {
		// A null or empty id collection returns the shared immutable empty list without running a
		// query, which also avoids an IN condition with no values.
		if (CollectionUtils.isEmpty(lessonIds)) {
			return Collections.EMPTY_LIST;
		}
		SingleSqlBuilder<LessonComment> builder = createSqlBuilder();
		builder.in("lessonId", lessonIds);
		return queryList(builder);
	}
}
