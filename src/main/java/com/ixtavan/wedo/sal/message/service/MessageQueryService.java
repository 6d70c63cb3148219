/*
 * Declares the queries over a user's messages: received messages (all, paged, new, or for the
 * bell), sent messages, and the count of new ones. It also declares marking received messages as
 * read, either singly or in a batch.
 */
package com.ixtavan.wedo.sal.message.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.dal.message.po.MessageInfo;
import com.ixtavan.wedo.dal.message.po.MessageReceive;
import com.ixtavan.wedo.sal.message.dto.PageInfo;
import com.ixtavan.wedo.sal.message.dto.QueryMessageRespDto;

import java.util.List;

public interface MessageQueryService {

    public List<MessageReceive> queryReceiveMessage(Long uid, Integer read);

    /**
     * The argument order is page size, then page number.
     */
    public PageInfo<MessageReceive> queryPageReceiveMessage(Long uid, int pageSize, int pageNum);

    public List<MessageInfo> querySendMessage(Long uid, Integer status);

    public int queryNewReceiveCount(Long uid);

    public boolean readMessage(Long receiverUid, Long readMessageReceiveId);

    /**
     * Takes the receiver, like readMessage, but returns an int instead of a boolean.
     */
    public int readMessageBatch(Long receiverUid, List<Long> readMessageReceiveIds);

    public List<MessageReceive> queryNewReceiveMessage(Long uid, Long minId);

    public List<MessageReceive> queryNewReceiveMessageBell(Long uid);

    /**
     * A page of the logged-in user's inbox.
     */
    public List<QueryMessageRespDto> queryMessage(PageDto pageDto);
}
