/*
 * Declares queries over Class records on top of CommonDao: paged search, an index lookup by type
 * and time range, and keyword and name searches.
 */
package com.ixtavan.wedo.dal.edu.dao.clazz;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.edu.po.Class;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface ClassDao extends CommonDao<Class> {
	
	/**
	 * The end date comes before the start date here, so callers must pass them in that order.
	 */
	public List<Class> searchClassByParams(String name, Integer status, Collection<Integer> types,
			Date endDate, Date startDate, PageDto page);
	
	public int getClassIndex(int type, Date startTime, Date endTime);
	
	public List<Class> fuzzyQuery(String keyword, Collection<Integer> types);
	
	List<Class> getClassInfosByName(String name, Collection<Long> ids);
}
