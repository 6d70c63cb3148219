/*
 * Reads learning subtasks through a single-table builder, either as a list for one task id or for
 * many task ids in one IN query. The rows of that query are then grouped in memory into a map from
 * task id to its subtasks. Despite its name, getAndCacheByTaskIds keeps nothing between calls: the
 * class has no fields, and each call builds and returns a new HashMap.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.student.dao.LearningSubtaskDao;
import com.ixtavan.wedo.dal.student.po.StudentLearningSubtask;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class LearningSubtaskDaoImpl extends JdbcTemplateDaoSupport<StudentLearningSubtask>
    implements LearningSubtaskDao {

    @Override
    public List<StudentLearningSubtask> getByTaskId(Long taskId) {
        SingleSqlBuilder<StudentLearningSubtask> builder = createSqlBuilder();
        builder.eq("learningTaskId", taskId);
        return queryList(builder);
    }

    @Override
    public Map<Long, List<StudentLearningSubtask>> getAndCacheByTaskIds(Collection<Long> taskIds) {
        Map<Long, List<StudentLearningSubtask>> subTaskMap = Maps.newHashMap();
        SingleSqlBuilder<StudentLearningSubtask> builder = createSqlBuilder();
        // One IN query replaces one query per task, and task ids that have no subtasks get no map
        // entry, so callers must expect a null from get.
        builder.in("learningTaskId", taskIds);
        List<StudentLearningSubtask> learningSubtasks = queryList(builder);

        // Rows keep their query order within each list; for example, rows for tasks (7), (9), (7)
        // give {7=[first, third], 9=[second]}.
        for (StudentLearningSubtask subtask : learningSubtasks) {
            // 按学习任务ID分组
            List<StudentLearningSubtask> subTasksOfTask = subTaskMap.get(subtask.getLearningTaskId());
            if (subTasksOfTask == null) {
                // A list is created only on the first subtask seen for a task, so every key in the
                // result maps to a non-empty list.
                subTasksOfTask = Lists.newArrayList();
                subTaskMap.put(subtask.getLearningTaskId(), subTasksOfTask);
            }
            subTasksOfTask.add(subtask);
        }
        return subTaskMap;
    }
}
