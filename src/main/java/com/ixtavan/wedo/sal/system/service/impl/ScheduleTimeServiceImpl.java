/*
 * Manages the time slots lessons can be scheduled in: paged listing, creating or editing a slot,
 * and soft deletion. Creating or editing first runs saveOrUpdateBefore, which loads the other
 * slots and rejects a start~end range that overlaps any of them. Only then is the row saved or
 * updated. Start and end are kept as "HH:mm" strings exactly as passed in.
 */
package com.ixtavan.wedo.sal.system.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.component.permission.util.BaseUtils;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.dal.system.dao.ScheduleTimeDao;
import com.ixtavan.wedo.dal.system.po.ScheduleTime;
import com.ixtavan.wedo.sal.system.service.ScheduleTimeService;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleTimeServiceImpl implements ScheduleTimeService {
	@Autowired
	private ScheduleTimeDao scheduleTimeDao;
	
	@Override
	public List<ScheduleTime> getScheduleTimeList(PageDto pageDto) {
		return scheduleTimeDao.getAllScheduleTime(pageDto);
	}


	@Override
	public Long saveOrUpdate(Long scheduleId, String start, String end) {
		Date now = new Date();
		// A positive id edits the stored slot; otherwise a new, not-deleted slot is created and
		// its generated id returned.
		if(scheduleId != null && scheduleId >0){
			// The slot's own id is excluded so that editing a slot does not clash with its stored
			// range. The overlap check runs before the lookup, so a missing id with clashing times
			// reports the conflict instead of NOT_EXISTS_OR_DELETED.
			saveOrUpdateBefore(start, end, Sets.newHashSet(scheduleId));
			ScheduleTime result = scheduleTimeDao.getById(scheduleId);
			if(result == null){
				throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED);
			}
			result.setStartTime(start);
			result.setEndTime(end);
			result.setUpdateTime(now);
			
			// Only the two times and updateTime are written; createTime and isDel keep their
			// stored values.
			scheduleTimeDao
					.update(result, new String[] {"startTime", "endTime", "updateTime"});
		}else{
			// A new slot has no id to exclude, so it is checked against every slot the DAO
			// returns.
			saveOrUpdateBefore(start, end, null);
			ScheduleTime result = new ScheduleTime();
			result.setCreateTime(now);
			result.setIsDel(DeleteStatus.NORMAL.getValue());
			result.setUpdateTime(now);
			result.setStartTime(start);
			result.setEndTime(end);
			scheduleTimeDao.save(result);
			scheduleId = result.getId();
		}
		return scheduleId;
	}
	
	/**
	 * Throws if start~end overlaps any live slot whose id is not in excludeIds. Comparisons are
	 * strict, so slots that only touch, such as 08:00~09:00 and 09:00~10:00, do not conflict.
	 */
	void saveOrUpdateBefore(String start,String end,Set<Long> excludeIds){
		List<ScheduleTime> scheduleTimes = scheduleTimeDao.getScheduleTimeExcludeIds(excludeIds);
		if(CollectionUtils.isNotEmpty(scheduleTimes)){
			// All times are placed on the same date so that only the "HH:mm" part decides the
			// comparison.
			String now = BaseUtils.getFormatDate("yyyy-MM-dd", 0, 5);
			Date destStartTime = BaseUtils.getDate(now+" "+start, "yyyy-MM-dd HH:mm");
			Date destEndTime = BaseUtils.getDate(now+" "+end, "yyyy-MM-dd HH:mm");
			
			for(ScheduleTime time : scheduleTimes){
				Date srcStartTime = BaseUtils.getDate(now+" "+time.getStartTime(), "yyyy-MM-dd HH:mm");
				Date srcEndTime = BaseUtils.getDate(now+" "+time.getEndTime(), "yyyy-MM-dd HH:mm");
				// The first four clauses catch a partial overlap or containment, for example new
				// 08:30~09:30 against stored 08:00~09:00, where 08:30 falls strictly inside. The
				// last clause is needed because an identical range such as 08:00~09:00 against
				// 08:00~09:00 passes every strict before/after test. Shared endpoints are still
				// caught: for 08:00~10:00 against 08:00~09:00, the stored end 09:00 lies strictly
				// inside the new range.
				if((destStartTime.after(srcStartTime)&&destStartTime.before(srcEndTime))
						||(destEndTime.after(srcStartTime)&&destEndTime.before(srcEndTime))
						||(srcStartTime.after(destStartTime)&&srcStartTime.before(destEndTime))
						||(srcEndTime.after(destStartTime)&&srcEndTime.before(destEndTime))
						||(destStartTime.equals(srcStartTime)&&destEndTime.equals(srcEndTime))){
					System.out.println("0----");
					throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"排课时间段【"+start+"~"+end+"】与已经存在的时间段【"+time.getStartTime()+"~"+time.getEndTime()+"】有冲突");
				}
			}
		}
	}


	@Override
	public void delScheduleTime(Long scheduleId) {
		ScheduleTime scheduleTime = scheduleTimeDao.getById(scheduleId);
		// Deletion only sets isDel. A missing or already deleted slot throws
		// NOT_EXISTS_OR_DELETED.
		if(scheduleTime != null && scheduleTime.getIsDel() == DeleteStatus.NORMAL.getValue()){
			scheduleTime.setUpdateTime(new Date());
			scheduleTime.setIsDel(DeleteStatus.DELETED.getValue());
			scheduleTimeDao.update(scheduleTime, new String[] {"updateTime", "isDel"});
		}else{
			throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED);
		}
	}
}
