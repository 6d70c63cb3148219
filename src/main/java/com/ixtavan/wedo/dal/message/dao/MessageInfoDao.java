package com.ixtavan.wedo.dal.message.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.message.po.MessageInfo;

import java.util.List;

public interface MessageInfoDao extends CommonDao<MessageInfo> {
    /**
     * Returns one page of messages, newest first by creation time.
     */
    List<MessageInfo> queryMessage(PageDto pageDto);

    /**
     * The messages a user sent, newest first; a null status gives every status.
     */
    List<MessageInfo> queryBySenderUid(Long uid, Integer status);
}
