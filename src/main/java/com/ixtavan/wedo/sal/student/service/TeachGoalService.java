/*
 * Declares reading a student's teaching-goal response and adding a goal, which returns a long.
 */
package com.ixtavan.wedo.sal.student.service;

import com.ixtavan.wedo.sal.student.dto.teach.TeachGoalBase;
import com.ixtavan.wedo.sal.student.dto.teach.TeachGoalResp;

public interface TeachGoalService {
    TeachGoalResp getStudentTeachGoal(long studentId);

    long addStudentTeachGoal(TeachGoalBase teachGoal);
}
