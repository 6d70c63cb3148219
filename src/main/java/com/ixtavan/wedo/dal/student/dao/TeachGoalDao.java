/*
 * Declares access to StudentTeachGoal rows, with one lookup that returns a single goal for a
 * student id.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.StudentTeachGoal;

public interface TeachGoalDao extends CommonDao<StudentTeachGoal> {
    StudentTeachGoal getTeachGoalByStudent(long studentId);
}
