/*
 * Contract for course sub-types grouped under subjects: creating, listing, paging, editing and
 * deleting them, and looking up subjects together with their sub-types.
 */
package com.ixtavan.wedo.sal.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.SubjectAndSubTypeDto;
import com.ixtavan.wedo.sal.dto.CourseSubTypeListDto;
import com.ixtavan.wedo.sal.dto.SubTypeDetailResp;

import java.util.List;

public interface CourseSubTypeService {
	/**
	 * Takes a primitive subjectId, unlike saveOrUpdate, so a null subject cannot be passed here.
	 */
	public void add(long subjectId, String name);
	public List<IdAndNameDto> getSubTypeList(Long subjectId);
	public SubTypeDetailResp getSubTypeDetail(Long subTypeId);
    public List<CourseSubTypeListDto> searchSubType(Long subjectId, PageDto page);
	public void saveOrUpdate(Long subTypeId, String subTypeName, Long subjectId);
	public void delSubType(Long subTypeId);
	public List<SubjectAndSubTypeDto> getSubjects(String query);
}
