/*
 * Groups follow-up task response items into four lists: expired, today, future and completed. Each
 * starts as an empty mutable Guava list, so callers can add items without null checks.
 */
package com.ixtavan.wedo.sal.student.dto.task;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

@Data
public class FollowTaskListAllDto {
    private List<FollowTaskListRespDto> expireList = Lists.newArrayList();
    private List<FollowTaskListRespDto> todayList = Lists.newArrayList();
    private List<FollowTaskListRespDto> futureList = Lists.newArrayList();
    private List<FollowTaskListRespDto> completedList = Lists.newArrayList();

}
