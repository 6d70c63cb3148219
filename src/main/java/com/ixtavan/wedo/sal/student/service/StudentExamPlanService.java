/*
 * Declares saving or updating a student exam plan, which returns a Long, and reading plans by plan
 * id or by student id.
 */
package com.ixtavan.wedo.sal.student.service;

import com.ixtavan.wedo.dal.student.po.StudentExamPlan;

import java.util.List;

public interface StudentExamPlanService {
    Long saveOrUpdate(StudentExamPlan studentExamPlan);

    StudentExamPlan getExamPlanDetail(long id);

    List<StudentExamPlan> getStudentExamPlans(long stuId);
}
