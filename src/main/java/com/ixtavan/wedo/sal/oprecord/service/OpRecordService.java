/*
 * Declares the contract for operation records: a paged search that returns response DTOs, and a
 * call that logs one operation by a user against a target id.
 */
package com.ixtavan.wedo.sal.oprecord.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.oprecord.dto.SearchOpRecordReq;
import com.ixtavan.wedo.sal.oprecord.dto.SearchOpRecordResp;

import java.util.List;

public interface OpRecordService {

	public List<SearchOpRecordResp> search(SearchOpRecordReq params, PageDto pageDto);

	public void addOpRecord(Long id, OpRecordType opType, String content, IdAndNameDto opUser);
}
