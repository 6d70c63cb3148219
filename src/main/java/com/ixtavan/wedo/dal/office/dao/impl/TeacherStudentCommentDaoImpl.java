/*
 * Reads teacher-to-student comments by teacher, lesson and student ids with the SQL builder, and
 * counts comments per lesson with hand-written named-parameter SQL. For the count, the lesson ids
 * are passed to MapBatchQueryTemplate, whose callback runs one grouped query on the named
 * JdbcTemplate for each id collection it is given. Each call returns a lesson-to-count map.
 */
package com.ixtavan.wedo.dal.office.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.util.query.BatchQueryCallback;
import com.ixtavan.tianxiao.util.query.MapBatchQueryTemplate;
import com.ixtavan.wedo.dal.office.dao.TeacherStudentCommentDao;
import com.ixtavan.wedo.dal.office.po.TeacherStudentComment;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Repository;

@Repository
public class TeacherStudentCommentDaoImpl extends JdbcTemplateDaoSupport<TeacherStudentComment>
		implements TeacherStudentCommentDao {
	/**
	 * Matches all three ids exactly and returns the single match through uniqueResult.
	 */
	public TeacherStudentComment getCommentByStudentIdAndLessonId(long teacherId, long lessonId, long studentId) {
		SingleSqlBuilder<TeacherStudentComment> builder = createSqlBuilder();
		builder.eq("teacherId", Long.valueOf(teacherId));
		builder.eq("lessonId", Long.valueOf(lessonId));
		builder.eq("studentId", Long.valueOf(studentId));
		return uniqueResult(builder);
	}

	public List<TeacherStudentComment> getCommentByTeacherIdAndLessonId(long teacherId, long lessonId) {
		SingleSqlBuilder<TeacherStudentComment> builder = createSqlBuilder();
		builder.eq("teacherId", Long.valueOf(teacherId));
		builder.eq("lessonId", Long.valueOf(lessonId));
		return queryList(builder);
	}

	public List<TeacherStudentComment> getCommentByStudentIdAndLessonIds(long studentId, Collection<Long> lessonIds) {
		SingleSqlBuilder<TeacherStudentComment> builder = createSqlBuilder();
		builder.eq("studentId", Long.valueOf(studentId));
		builder.in("lessonId", lessonIds);
		return queryList(builder);
	}

	public Map<Long, Integer> getLessonCommentCount(final long teacherId, final Collection<Long> lessonIds) {
		// With no lesson ids, no query runs and a new, mutable empty map is returned.
		if (CollectionUtils.isEmpty(lessonIds)) {
			return Maps.newHashMap();
		}
		final Map<String, Object> params = Maps.newHashMap();
		// Lesson ids bind as the :lessonIds list and the teacher id as :teacherId. Grouping by
		// lesson_id yields one row per lesson that has comments, so lessons without any are
		// missing from the map.
		final StringBuffer sql = new StringBuffer();
		sql.append("select lesson_id, count(id) as count from teacher_student_comment where");
		sql.append(" lesson_id in(:lessonIds ) and teacher_id=:teacherId");
		sql.append(" group by lesson_id");

		MapBatchQueryTemplate<Long, Long, Integer> query = new MapBatchQueryTemplate<Long, Long, Integer>();
		Map<Long, Integer> countMap = (Map) query.batchQuery(lessonIds,
				new BatchQueryCallback<Long, Map<Long, Integer>>() {
					public Map<Long, Integer> doQuery(Collection<Long> querySet) {
						// params is shared by every callback invocation; each call overwrites both
						// entries before running, so a previous call's ids are not reused.
						params.put("lessonIds", querySet);
						params.put("teacherId", Long.valueOf(teacherId));
						Map<Long, Integer> classCountMap = (Map) TeacherStudentCommentDaoImpl.this.getNamedJdbcTemplate()
								.query(sql.toString(), params,
										new ResultSetExtractor<Map<Long, Integer>>() {
											public Map<Long, Integer> extractData(ResultSet rs)
													throws SQLException, DataAccessException {
												Map<Long, Integer> map = Maps.newHashMap();
												while (rs.next()) {
													// Only the first row for each lesson id is kept;
													// with the grouping, each id appears once per query
													// anyway. count(id) is read as an int, so three
													// comments on lesson 42 give the entry 42 -> 3.
													if (map.get(Long.valueOf(rs.getLong("lesson_id"))) == null) {
														map.put(Long.valueOf(rs.getLong("lesson_id")),
																Integer.valueOf(rs.getInt("count")));
													}
												}
												return map;
											}
										});
						return classCountMap;
					}
				});
		return countMap;
	}
}
