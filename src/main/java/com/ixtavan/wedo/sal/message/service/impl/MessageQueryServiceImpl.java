/*
 * Serves a user's in-app messages. Each query loads receive rows (one per recipient) through
 * MessageReceiveDao. All the list queries except queryMessage then pass those rows to buildInfo,
 * which fetches the matching MessageInfo rows in one batch and fills display fields such as a
 * relative or absolute time and the read-status label. Sender-side lookups and unread counts go
 * straight to the DAOs without that enrichment. queryMessage instead builds flat response DTOs for
 * the logged-in user and drops rows whose MessageInfo is not found. Marking messages read is
 * passed to DAO updates that take the receiver uid and receive-row ids.
 */
package com.ixtavan.wedo.sal.message.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.ReadStatus;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.message.dao.MessageInfoDao;
import com.ixtavan.wedo.dal.message.dao.MessageReceiveDao;
import com.ixtavan.wedo.dal.message.po.MessageInfo;
import com.ixtavan.wedo.dal.message.po.MessageReceive;
import com.ixtavan.wedo.sal.message.dto.PageInfo;
import com.ixtavan.wedo.sal.message.dto.QueryMessageRespDto;
import com.ixtavan.wedo.sal.message.service.MessageQueryService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service("messageQueryService")
public class MessageQueryServiceImpl implements MessageQueryService {

    @Resource
    private MessageInfoDao messageInfoDao;
    @Resource
    private MessageReceiveDao messageReceiverDao;

    @Override
    public List<MessageReceive> queryReceiveMessage(Long uid, Integer read) {
        // Receive rows for the uid, filtered by the given read value, are enriched in place by
        // buildInfo before being returned.
        List<MessageReceive> receiveList = getMessageListByReceiveUid(uid, read);
        buildInfo(receiveList);
        return receiveList;
    }

    @Override
    public PageInfo<MessageReceive> queryPageReceiveMessage(Long uid, int pageSize, int pageNum) {
        PageDto page = new PageDto();
        page.setPageNum(pageNum);
        page.setPageSize(pageSize);
        List<MessageReceive> list = messageReceiverDao.queryPageByReceiveUid(uid, page);
        // PageInfo is built from the same PageDto that was passed to the DAO, and buildInfo then
        // enriches the list that PageInfo holds.
        PageInfo<MessageReceive> pageInfo = new PageInfo<MessageReceive>(list, page);
        buildInfo(pageInfo.getList());
        return pageInfo;
    }

    @Override
    public List<MessageInfo> querySendMessage(Long uid, Integer status) {
        return getMessageListBySendUid(uid, status);
    }

    @Override
    public int queryNewReceiveCount(Long uid) {
        // The unread count is the general count with the read filter fixed to the UNREAD status
        // value.
        return queryReceiveCount(uid, ReadStatus.UNREAD.getStatus());
    }

    private Integer queryReceiveCount(Long uid, Integer read) {
        return messageReceiverDao.countByCondition(uid, read);
    }

    private List<MessageReceive> getMessageListByReceiveUid(Long uid, Integer read) {
        return messageReceiverDao.queryByReceiveUid(uid, read);
    }

    private List<MessageInfo> getMessageListBySendUid(Long uid, Integer read) {
        return messageInfoDao.queryBySenderUid(uid, read);
    }

    /**
     * Maps each message-info id to its MessageInfo. An empty or null id list returns an empty map
     * without querying. If getByIds returns two rows with the same id, the later one wins.
     */
    private Map<Long, MessageInfo> findByMessageInfoIdList(List<Long> ids) {
        Map<Long, MessageInfo> map = new HashMap<>();
        if (CollectionUtils.isEmpty(ids)) {
            return map;
        }

        List<MessageInfo> list = messageInfoDao.getByIds(ids);
        for (MessageInfo info : list) {
            map.put(info.getId(), info);
        }

        return map;
    }

    /**
     * Enriches receive rows in place. Ids are gathered first so that MessageInfo is fetched with
     * one getByIds call rather than once per row. Rows with no matching info keep whatever
     * messageInfo they already had.
     */
    private void buildInfo(List<MessageReceive> list) {
        List<Long> messageIdList = new ArrayList<Long>();

        for (MessageReceive receive : list) {
            messageIdList.add(receive.getMessageInfoId());
        }

        Map<Long, MessageInfo> map = findByMessageInfoIdList(messageIdList);

        // One `now` is shared by every row, so all relative times in a list are measured from the
        // same instant.
        Date now = new Date();
        int maxViewMinute = 10; // 超过10分钟的消息显示具体时间，否则显示相对时间

        for (MessageReceive receive : list) {
            getMessageTimeMinute(now, maxViewMinute, receive);
            MessageInfo tempMessageInfo = map.get(receive.getMessageInfoId());
            if (tempMessageInfo != null) {
                receive.setMessageInfo(tempMessageInfo);
            }
        }
    }

    /**
     * Sets dateStr from the minutes between createTime and now. At or above the limit (10 from
     * buildInfo) the full formatted date is used, and at zero or below it is "刚刚". Otherwise the
     * count is shown, so 3 minutes gives "3分钟以前". The method also copies the read status and its
     * label from ReadStatus.get.
     */
    private void getMessageTimeMinute(Date now, int maxCalculateMinute, MessageReceive messageReceive) {
        int minute = DateUtil.getMinuteDiff(messageReceive.getCreateTime(), now);
        if (minute >= maxCalculateMinute) {
            messageReceive.setDateStr(DateUtil.getYYMMDDHHMMStrByDate(messageReceive.getCreateTime()));
        } else if (minute <= 0) {
            messageReceive.setDateStr("刚刚");
        } else {
            messageReceive.setDateStr("" + minute + "分钟以前");
        }
        ReadStatus readStatus = ReadStatus.get(messageReceive.getReadStatus());
        messageReceive.setStatus(readStatus.getStatus());
        messageReceive.setStatusStr(readStatus.getLabel());
    }

    @Override
    public boolean readMessage(Long receiverUid, Long readMessageReceiveId) {
        // Returns true only when the update reports exactly one affected row; 0 or more than one
        // gives false.
        return 1 == messageReceiverDao.updateRead(receiverUid, readMessageReceiveId);
    }

    @Override
    public int readMessageBatch(Long receiverUid, List<Long> readMessageReceiveIds) {
        // Returns the DAO's affected-row count unchanged.
        return messageReceiverDao.updateReadBatch(receiverUid, readMessageReceiveIds);
    }

    @Override
    public List<MessageReceive> queryNewReceiveMessage(Long uid, Long minId) {
        // Only unread rows are requested; minId is passed through to the DAO as given.
        List<MessageReceive> list = messageReceiverDao.queryByReceiveUidAndMinId(uid, minId, ReadStatus.UNREAD.getStatus());
        buildInfo(list);
        return list;
    }

    @Override
    public List<MessageReceive> queryNewReceiveMessageBell(Long uid) {
        List<MessageReceive> list = messageReceiverDao.queryByReceiveBell(uid, ReadStatus.UNREAD.getStatus());
        buildInfo(list);
        return list;
    }

    @Override
    public List<QueryMessageRespDto> queryMessage(PageDto pageDto) {
        BaseLoginUser user = LoginUtil.getCurrentUser();
        List<MessageReceive> msgs = messageReceiverDao.queryPageByReceiveUid(user.getUserId(), pageDto);
        List<QueryMessageRespDto> data = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(msgs)) {
            // Collects the rows' messageInfoId values into a set, so each MessageInfo is requested
            // once even when several rows share it.
            Set<Long> msgIds = BaseUtils.getPropertiesList(msgs, "messageInfoId");
            List<MessageInfo> list = messageInfoDao.getByIds(msgIds);
            Map<Long, MessageInfo> cache = BaseUtils.listToMap(list, "id");
            QueryMessageRespDto item = null;
            for (MessageReceive msgRcv : msgs) {
                item = new QueryMessageRespDto();
                Long messageInfoId = msgRcv.getMessageInfoId();
                // Receive rows whose MessageInfo was not returned are left out, so the result can
                // be shorter than the page.
                if (cache.containsKey(messageInfoId)) {
                    MessageInfo info = cache.get(messageInfoId);
                    item.setContent(info.getContent());
                    // createTime is sent as epoch milliseconds.
                    item.setCreateTime(msgRcv.getCreateTime().getTime());
                    item.setId(msgRcv.getId());
                    item.setSenderName(info.getSenderUname());
                    int status = msgRcv.getReadStatus();
                    ReadStatus readStatus = ReadStatus.get(status);
                    item.setStatus(readStatus.getStatus());
                    item.setStatusStr(readStatus.getLabel());
                    // bizType is unboxed to int and resolved through MessageBizType.get to get the
                    // type name.
                    int bizType = info.getBizType();
                    item.setTypeName(MessageBizType.get(bizType).getTitle());
                    data.add(item);
                }
            }
        }
        return data;
    }

}
