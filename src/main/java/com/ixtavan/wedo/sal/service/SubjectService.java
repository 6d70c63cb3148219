/*
 * Contract for subjects tied to grades: add, search, delete, detail and edit, plus sub-type edits,
 * unpaged id-name lists, and paged keyword or fuzzy lookups.
 */
package com.ixtavan.wedo.sal.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.IdAndNameRemarkDto;
import com.ixtavan.wedo.sal.dto.SubjectListDto;
import com.ixtavan.wedo.sal.dto.SubjectSearchResp;

import java.util.Collection;
import java.util.List;

public interface SubjectService {
	/**
	 * grade is a primitive long and must be supplied, while search accepts grade as a nullable
	 * Long.
	 */
	public void addSubject(long grade,String subjectName,String remark);
	public List<SubjectSearchResp> search(Long grade, Long subjectId, PageDto pageDto);
	public void delSubject(long id);
	public IdAndNameRemarkDto getSubjectDetail(Long id);
	public void editSubject(Long gradeId, String subjectName, String remark);
	
	public void editSubType(Long subjectId,String subTypeName,Long gradeId);
	public List<IdAndNameDto> getAllSubjects();
	
	public List<IdAndNameDto> getIdAndNames();

	public List<SubjectListDto> querySubject(String keyword, PageDto pageDto);
	/**
	 * Returns a Collection rather than a List, so callers get no index access.
	 */
	public Collection<IdAndNameDto> fuzzyQuery(String query,PageDto pageDto);
}
