/*
 * Declares paged listing, deletion, and save-or-update from start and end time strings, which
 * returns an id, for schedule times.
 */
package com.ixtavan.wedo.sal.system.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.dal.system.po.ScheduleTime;

import java.util.List;

public interface ScheduleTimeService {

	List<ScheduleTime> getScheduleTimeList(PageDto page);

	Long saveOrUpdate(Long id, String startTime, String endTime);

	void delScheduleTime(Long id);

}
