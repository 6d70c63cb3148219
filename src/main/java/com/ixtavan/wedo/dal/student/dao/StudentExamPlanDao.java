/*
 * Declares access to StudentExamPlan rows, adding to the CommonDao basics one query that returns
 * the exam plans of a single student id.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.StudentExamPlan;

import java.util.List;

public interface StudentExamPlanDao extends CommonDao<StudentExamPlan> {

    /**
     * 获取学生的考试计划
     * @param studentId
     * @return
     */
    List<StudentExamPlan> getStudentExamPlans(Long studentId);

}
