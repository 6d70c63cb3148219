/*
 * Declares queries over class-to-school links: a class count for one school, and the linked
 * schools of several classes as id-and-name pairs grouped by class id.
 */
package com.ixtavan.wedo.dal.edu.dao.clazz;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.edu.po.ClassSchool;

import java.util.Collection;
import java.util.Map;

public interface ClassSchoolDao extends CommonDao<ClassSchool> {

	/**
	 * 查询校区下班级数量
	 * @param id
	 * @return
	 */
	int getClassCountBySchoolId(Long id);

	/**
	 * 获取关联信息
	 * @param classIds
	 * @return
	 */
	public Map<Long, Collection<IdAndNameDto>> getClassesSchools(Collection<Long> classIds);
}
