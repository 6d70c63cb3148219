/*
 * Carries one message together with its recipients, held both as user ids and as MessageReceive
 * records.
 */
package com.ixtavan.wedo.sal.message.dto;

import com.ixtavan.wedo.dal.message.po.MessageInfo;
import com.ixtavan.wedo.dal.message.po.MessageReceive;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MessageSend {
    private MessageInfo messageInfo;
    private Collection<Long> receiverUids;
    private Collection<MessageReceive> receivers;
}
