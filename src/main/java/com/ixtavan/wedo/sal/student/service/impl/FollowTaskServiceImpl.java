/*
 * Builds the follow-task view for one student record inside a read-only transaction.
 * getFollowTasks first confirms the student exists, then loads its notice backlogs. It resolves
 * task owners' names through one batched user lookup in getUsersMap and places each task into the
 * completed, future, expired or today group. Completed status takes precedence; open tasks are
 * banded by comparing their expiry with the current instant and with the end of the current day.
 */
package com.ixtavan.wedo.sal.student.service.impl;

import com.ixtavan.wedo.common.enums.BackLogStatus;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.BackLogDao;
import com.ixtavan.wedo.dal.system.po.BackLog;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.student.dto.task.FollowTaskListAllDto;
import com.ixtavan.wedo.sal.student.dto.task.FollowTaskListRespDto;
import com.ixtavan.wedo.sal.student.service.FollowTaskService;
import com.beust.jcommander.internal.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FollowTaskServiceImpl implements FollowTaskService {
    @Autowired
    private StudentDao studentDao;
    @Autowired
    private BackLogDao backLogDao;
    @Autowired
    private UserDao userDao;

    @Override
    @Transactional(readOnly = true)
    public FollowTaskListAllDto getFollowTasks(long id) {
        Student student = studentDao.getById(id);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
        }
        // Backlogs are loaded only after the id is confirmed, so an unknown id fails with
        // PARAM_ERROR instead of returning empty groups.
        List<BackLog> tasks = backLogDao.getNoticeBackLogByTarget(1, id);
        FollowTaskListAllDto taskList = new FollowTaskListAllDto();
        // With no tasks, the freshly created dto is returned without any groups filled.
        if (CollectionUtils.isEmpty(tasks)) {
            return taskList;
        } else {
            // Collects the distinct userId values so all principal names come from a single user
            // query instead of one query per task.
            Set<Long> principalIds = BaseUtils.getPropertiesList(tasks, "userId");
            Map<Long, User> principalMap = getUsersMap(principalIds);
            // nowEnd is the end of today and now is the current instant. At 10:00, a task expiring
            // tomorrow at 09:00 is future, one expiring today at 08:00 is expired, and one
            // expiring today at 18:00 is today.
            Date nowEnd = DateUtil.getEndOfDay(new Date());
            Date now = new Date();
            for (BackLog task : tasks) {
                FollowTaskListRespDto dto = new FollowTaskListRespDto();
                dto.setId(task.getId());
                dto.setTitle(task.getTitle());
                // Expiry is sent as epoch milliseconds; every task must carry an expire time,
                // since it is dereferenced here and below.
                dto.setExpiration(task.getExpireTime().getTime());
                dto.setPrincipalId(task.getUserId());
                // The userId is boxed to Long to match the map's keys; a user absent from the
                // query result leaves the name null rather than failing.
                dto.setPrincipalName(principalMap.get(Long.valueOf(task.getUserId())) == null ? null : principalMap.get(Long.valueOf(task.getUserId())).getName());
                // Completed tasks go to the completed group whatever their expiry; only other
                // statuses are banded by date.
                if (task.getStatus() == BackLogStatus.SUCC.getStatus()) {
                    //已完成
                    taskList.getCompletedList().add(dto);
                } else {
                    // Boundaries: an expiry exactly at nowEnd is not after it and falls to today,
                    // and one exactly at now is not before it and also stays in today.
                    if (task.getExpireTime().after(nowEnd)) {
                        //日后
                        taskList.getFutureList().add(dto);
                    } else if (task.getExpireTime().before(now)) {
                        //过往
                        taskList.getExpireList().add(dto);
                    } else {
                        //今日
                        taskList.getTodayList().add(dto);
                    }
                }
            }
        }
        return taskList;
    }

    private Map<Long, User> getUsersMap(Collection<Long> userIds) {
        // Only the id and name columns are requested, which is all that listToMap and the name
        // lookup read.
        List<User> users = userDao.getNoDelUsersByIds(userIds, "id", "name");
        // An empty or null result gives an empty map, so later lookups return null instead of
        // throwing.
        if (CollectionUtils.isEmpty(users)) {
            return Maps.newHashMap();
        }
        // Keys the users by their id property, matching the Long keys used in getFollowTasks.
        return BaseUtils.listToMap(users, "id");
    }
}
