/*
 * Declares school operations: all id-name pairs, paged search by name, deletion, save-or-update
 * returning an id, lookup by id, and keyword lookup returning id-name pairs.
 */
package com.ixtavan.wedo.sal.system.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.sal.system.dto.SchoolListResp;

import java.util.Collection;
import java.util.List;

public interface SchoolService {

	List<IdAndNameDto> getIdAnNames();

	List<SchoolListResp> getSchools(String name, PageDto page);

	void delSchool(Long id);

	Long saveOrUpdate(SchoolListResp param);

	SchoolListResp getDetail(Long id);

	Collection<IdAndNameDto> fuzzyQuery(String keyword);

}
