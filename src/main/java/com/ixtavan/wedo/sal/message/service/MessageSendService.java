package com.ixtavan.wedo.sal.message.service;

import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.sal.message.dto.MessageSend;

import java.util.Collection;

public interface MessageSendService {

    public boolean sendMessage(MessageSend messageSend);

    public boolean createUserMessage(Collection<Long> receiverUids, String content, Long senderUid, String senderUname);

    /**
     * A system notice; pushed to the receivers' WeChat as well when the biz type asks for it.
     */
    public boolean createNotifyMessage(Collection<Long> receiverUids, String content, MessageBizType bizType, String bizKey);
}
