/*
 * Declares room operations: paged search by school and status, lookup by id, save-or-update
 * returning an id, deletion, a status change by id, and paged keyword lookup yielding id-name
 * pairs.
 */
package com.ixtavan.wedo.sal.system.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.sal.system.dto.RoomDetailListDto;

import java.util.Collection;
import java.util.List;

public interface RoomDetailService {

	List<RoomDetailListDto> searchRoomByParams(Long schoolId, Integer status, PageDto page);

	RoomDetailListDto getDetail(Long id);

	Long saveOrUpdate(RoomDetailListDto param);

	void delRoomDetail(Long id);

	void disableRoomDetail(Long id,int status);

	Collection<IdAndNameDto> fuzzyQuery(String keyword, Long schoolId, PageDto page);

}
