/*
 * Declares access to StudentLearningSubtask rows, reading the subtasks of one learning task as a
 * list, or those of many tasks at once as a map keyed by task id.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.StudentLearningSubtask;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface LearningSubtaskDao extends CommonDao<StudentLearningSubtask> {

    List<StudentLearningSubtask> getByTaskId(Long taskId);

    Map<Long, List<StudentLearningSubtask>> getAndCacheByTaskIds(Collection<Long> taskIds);

}
