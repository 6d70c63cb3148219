/*
 * Declares access to a student's StudentLearningTask rows through three list overloads: by page,
 * by time range with an optional page, or by task date. It also declares a count of the student's
 * tasks.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.StudentLearningTask;

import java.util.Date;
import java.util.List;

public interface LearningTaskDao extends CommonDao<StudentLearningTask> {

    List<StudentLearningTask> getLearningTaskList(Long studentId, PageDto pageDto);

    List<StudentLearningTask> getLearningTaskList(Long studentId, Date startTime, Date endTime, PageDto pageDto);

    List<StudentLearningTask> getLearningTaskList(Long studentId, Date taskTime);

    /** 获取某个学生布置任务的总次数 */
    int getLearningTaskCount(Long studentId);
}
