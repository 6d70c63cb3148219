/*
 * Fetches a student's teaching goal through uniqueResult, filtering on studentId only, so the
 * result expects at most one goal row per student.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.student.dao.TeachGoalDao;
import com.ixtavan.wedo.dal.student.po.StudentTeachGoal;

import org.springframework.stereotype.Repository;

@Repository
public class TeachGoalDaoImpl extends JdbcTemplateDaoSupport<StudentTeachGoal> implements TeachGoalDao {

	@Override
	public StudentTeachGoal getTeachGoalByStudent(long studentId) {
		SingleSqlBuilder<StudentTeachGoal> builder = createSqlBuilder();
		builder.eq("studentId", studentId);
		return uniqueResult(builder);
	}

}
