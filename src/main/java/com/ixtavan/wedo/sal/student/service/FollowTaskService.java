/*
 * Declares fetching the follow-task lists for one record id.
 */
package com.ixtavan.wedo.sal.student.service;

import com.ixtavan.wedo.sal.student.dto.task.FollowTaskListAllDto;

public interface FollowTaskService {
    FollowTaskListAllDto getFollowTasks(long id);
}
