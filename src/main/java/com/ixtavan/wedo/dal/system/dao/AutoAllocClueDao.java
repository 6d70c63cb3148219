/*
 * Declares lookups of AutoAllocClue records by user ids, or by type with an optional channel type;
 * the type lookups come back ordered by allocTime.
 */
package com.ixtavan.wedo.dal.system.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.system.po.AutoAllocClue;

import java.util.Collection;
import java.util.List;

public interface AutoAllocClueDao extends CommonDao<AutoAllocClue> {

	public List<AutoAllocClue> getRecordByUserIds(Collection<Long> userIds);

	public List<AutoAllocClue> getRecordByType(int autoAllocClueType, int channleType);

	public List<AutoAllocClue> getRecordByType(int autoAllocClueType);
	
}
