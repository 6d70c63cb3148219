/*
 * Declares counting, paged listing and read-marking of WeChat notice deliveries, each scoped by
 * receiver uid and role and by message type.
 */
package com.ixtavan.wedo.dal.message.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.message.po.WechatNoticeReceive;

import java.util.List;

public interface WechatNoticeReceiveDao extends CommonDao<WechatNoticeReceive> {
    public int getMsgCount(Long receiverUid, int receiverRole, Integer msgTypeVal, int readStatus);

    public List<WechatNoticeReceive> getRcvMsgInfo(Long receiverUid, int receiverRole, Integer msgTypeVal, int readStatus, PageDto pageDto);

    void updateMsgReadStatus(Long msgRcvId, int msgTypeVal, Long receiverUid, int receiverRole);
}
