/*
 * Declares reads, counts and read-status updates over received messages for one receiver uid, with
 * nullable read-status filters and a strictly-greater-id query for fetching newer messages.
 */
package com.ixtavan.wedo.dal.message.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.message.po.MessageReceive;

import java.util.List;

public interface MessageReceiveDao extends CommonDao<MessageReceive> {
    List<MessageReceive> queryByReceiveUid(Long uid, Integer readStatus);

    List<MessageReceive> queryByReceiveUidAndMinId(Long uid, Long id, Integer readStatus);

    List<MessageReceive> queryByReceiveBell(Long uid, Integer readStatus);

    int updateRead(Long uid, Long receiveId);

    int updateReadBatch(Long uid, List<Long> ids);

    List<MessageReceive> queryPageByReceiveUid(Long uid, PageDto pageDto);

    int countByCondition(Long receiverUid, Integer readStatus);
}
