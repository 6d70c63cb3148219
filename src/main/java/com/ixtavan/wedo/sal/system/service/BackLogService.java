/*
 * Declares the backlog (to-do item) operations: listing by charger and time window, creating or
 * editing from one request, setting a status, reading details by id, and deleting by id.
 */
package com.ixtavan.wedo.sal.system.service;

import com.ixtavan.wedo.sal.system.dto.BackLogAddReq;
import com.ixtavan.wedo.sal.system.dto.BackLogListResp;
import com.ixtavan.wedo.sal.system.dto.BacklogDetailDto;

import java.util.Date;
import java.util.List;

public interface BackLogService {
    List<BackLogListResp> searhBackLogList(Long charger, Date startTime, Date endTime);

    void saveOrUpdate(BackLogAddReq param);

    void mark(Long id, int status);

    BacklogDetailDto getBackLogDetail(Long backLogId);

    long deleteBackLog(long id);
}
