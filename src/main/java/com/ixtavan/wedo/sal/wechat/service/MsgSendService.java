package com.ixtavan.wedo.sal.wechat.service;

import com.ixtavan.wedo.sal.wechat.dto.SendMsgRequest;

/**
 * Sends WeChat template messages.
 */
public interface MsgSendService {

    /**
     * Sends the request's params to its openId with the template of its type; false when WeChat refused it or
     * could not be reached, which is only logged.
     */
    public boolean sendMsg(SendMsgRequest request);
}
