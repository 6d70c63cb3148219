/*
 * Reads a student's exam plans through the shared SQL builder support, returning all rows for one
 * student with the most recently created first.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.student.dao.StudentExamPlanDao;
import com.ixtavan.wedo.dal.student.po.StudentExamPlan;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class StudentExamPlanDaoImpl extends JdbcTemplateDaoSupport<StudentExamPlan> implements StudentExamPlanDao{

	@Override
	public List<StudentExamPlan> getStudentExamPlans(Long studentId) {
		// Filters on studentId alone, with no delete-flag condition, so every stored plan for that
		// student is returned.
		SingleSqlBuilder<StudentExamPlan> builder = createSqlBuilder();
		builder.eq("studentId", studentId);
		builder.desc("createTime");
		return queryList(builder);
	}

}
