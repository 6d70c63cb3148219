/*
 * Stores in-app messages and optionally pushes WeChat template notifications. createUserMessage
 * and createNotifyMessage build a MessageInfo with a fixed type, status 1 and a sender, then call
 * sendMessage. sendMessage saves that info, turns the receiver uids into one unread MessageReceive
 * row per distinct positive uid, and saves those rows in one batch. createReceive writes the
 * filtered uid set back onto the MessageSend, so a later sendWechatMessage on the same object
 * reaches only those uids. WeChat sending runs after the database writes, only for notify messages
 * whose biz type asks for it, and its failures are logged, not thrown.
 */
package com.ixtavan.wedo.sal.message.service.impl;

import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.MessageType;
import com.ixtavan.wedo.common.enums.ReadStatus;
import com.ixtavan.wedo.dal.message.dao.MessageInfoDao;
import com.ixtavan.wedo.dal.message.dao.MessageReceiveDao;
import com.ixtavan.wedo.dal.message.po.MessageInfo;
import com.ixtavan.wedo.dal.message.po.MessageReceive;
import com.ixtavan.wedo.dal.student.dao.ClueDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.message.dto.MessageSend;
import com.ixtavan.wedo.sal.message.service.MessageSendService;
import com.ixtavan.wedo.sal.wechat.dto.SendMsgRequest;
import com.ixtavan.wedo.sal.wechat.enums.WechatTemplateMsgType;
import com.ixtavan.wedo.sal.wechat.service.MsgSendService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("messageSendService")
public class MessageSendServiceImpl implements MessageSendService {

    private static final Logger log = LoggerFactory.getLogger(MessageSendServiceImpl.class);

    @Resource
    private MessageInfoDao messageInfoDao;
    @Resource
    private MessageReceiveDao messageReceiveDao;
    @Autowired
    private ClueDao clueDao;
    @Autowired
    private StudentDao studentDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private MsgSendService msgSendService;

    /**
     * The info is saved before the receive rows are built because createReceive copies the
     * MessageInfo id onto each row. Under the Spring transaction with rollbackFor Exception, a
     * failure in either save rolls back both.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean sendMessage(MessageSend messageSend) {
        saveSendInfo(messageSend.getMessageInfo());
        Collection<MessageReceive> receive = createReceive(messageSend);
        saveReceive(receive);
        return true;
    }

    /**
     * Sends one STAFF_NOTIFY template to each receiver that has a non-blank WeChat open id and
     * name; other receivers are skipped silently. Returns early when the biz type code does not
     * resolve.
     */
    public void sendWechatMessage(MessageSend messageSend) {
        try {
            MessageBizType bizType = MessageBizType.get(messageSend.getMessageInfo().getBizType());
            if (bizType == null) {
                return;
            }
            Collection<Long> receiveUids = messageSend.getReceiverUids();
            if (CollectionUtils.isNotEmpty(receiveUids)) {
                List<User> users = userDao.getUsersByIds(receiveUids);
                for (User user : users) {
                    if (StringUtils.isNotBlank(user.getWeixinOpenId()) && StringUtils.isNotBlank(user.getName())) {
                        // The try is per user, so one failed send is logged as a warning and the
                        // loop goes on with the next user.
                        try {
                            String first = String.format("%s，您好。您有一个重要通知，内容如下：", user.getName());
                            String keyword1 = bizType.getTitle();
                            // Pads the biz type code to three digits: type 7 gives "WEDO-007" and
                            // type 12 gives "WEDO-012".
                            String keyword2 = "WEDO-" + String.format("%03d", bizType.getType());
                            String keyword3 = messageSend.getMessageInfo().getContent();
                            SendMsgRequest request = getMsgParam(user.getWeixinOpenId(), WechatTemplateMsgType.STAFF_NOTIFY, first, keyword1, keyword2, keyword3, "", "");
                            if (log.isDebugEnabled()) {
                                log.debug("Send wechat message:{}", request);
                            }
                            msgSendService.sendMsg(request);
                        } catch (Throwable e) {
                            log.warn("Send wechat message:" + messageSend + " to user:" + user + " failed...", e);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // The outer catch takes any Throwable, so nothing escapes and a transactional caller
            // never rolls back because of a WeChat failure.
            log.error("Send wechat message:" + messageSend + " failed...", e);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean createUserMessage(Collection<Long> receiverUids, String content, Long senderUid, String senderUname) {
        // An empty or null receiver collection is rejected before anything is saved.
        if (CollectionUtils.isEmpty(receiverUids)) {
            throw new RuntimeException("站内消息的接受人不能为空");
        }
        MessageSend messageSend = new MessageSend();
        MessageInfo minfo = new MessageInfo();
        minfo.setType(MessageType.user.name());
        minfo.setTypeName(MessageType.user.getTypeName());
        minfo.setCreateTime(new Date());
        minfo.setStatus(1);
        minfo.setContent(content);
        // Without a sender uid, the message is attributed to the fixed uid 888888 named "系统", the
        // same pair createNotifyMessage always uses. When a uid is given, senderUname is stored
        // exactly as passed.
        if (senderUid != null) {
            minfo.setSenderUid(senderUid);
            minfo.setSenderUname(senderUname);
        } else {
            minfo.setSenderUid(888888L);
            minfo.setSenderUname("系统");
        }
        messageSend.setMessageInfo(minfo);
        messageSend.setReceiverUids(receiverUids);
        return sendMessage(messageSend);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean createNotifyMessage(Collection<Long> receiverUids, String content, MessageBizType bizType, String bizKey) {
        if (CollectionUtils.isEmpty(receiverUids)) {
            throw new RuntimeException("站内消息的接受人不能为空");
        }
        MessageSend messageSend = new MessageSend();
        MessageInfo minfo = new MessageInfo();
        minfo.setType(MessageType.notify.name());
        minfo.setTypeName(MessageType.notify.getTypeName());
        // The biz type code stored here is what sendWechatMessage later resolves back into a
        // MessageBizType.
        minfo.setBizType(bizType.getType());
        minfo.setBizKey(bizKey);
        minfo.setCreateTime(new Date());
        minfo.setStatus(1);
        minfo.setContent(content);
        minfo.setSenderUid(888888L);
        minfo.setSenderUname("系统");
        messageSend.setMessageInfo(minfo);
        messageSend.setReceiverUids(receiverUids);
        // The result of sendMessage is ignored; this method returns true whenever no exception is
        // thrown.
        sendMessage(messageSend);
        // Runs after sendMessage, so receiverUids is already the deduplicated set of positive
        // uids.
        if (bizType.isSendWechatMsg()) {
            sendWechatMessage(messageSend);
        }
        return true;
    }

    /**
     * Builds rows that share the info's id, type and create time, each marked UNREAD with status
     * 1.
     */
    private Collection<MessageReceive> createReceive(MessageSend messageSend) {
        Long messageInfoId = messageSend.getMessageInfo().getId();
        Date date = messageSend.getMessageInfo().getCreateTime();
        String type = messageSend.getMessageInfo().getType();
        Collection<MessageReceive> list = new ArrayList<MessageReceive>();
        Set<Long> rcvIds = Sets.newHashSet();
        // Null and non-positive uids are skipped. A duplicate uid creates only one row, for
        // example [5, 5, 0, null] gives one row for 5, and the set written back
        // is {5}.
        for (Long uid : messageSend.getReceiverUids()) {
            if (uid != null && uid > 0 && rcvIds.add(uid)) {
                MessageReceive rec = new MessageReceive();
                rec.setReceiverUid(uid);
                rec.setMessageInfoId(messageInfoId);
                rec.setReadStatus(ReadStatus.UNREAD.getStatus());
                rec.setStatus(1);
                rec.setType(type);
                rec.setCreateTime(date);
                list.add(rec);
            }
        }
        // Replaces the caller's uid collection with the filtered set, which sendWechatMessage
        // later reads.
        messageSend.setReceiverUids(rcvIds);
        return list;
    }

    private void saveSendInfo(MessageInfo messageInfo) {
        messageInfoDao.save(messageInfo);
    }

    private void saveReceive(Collection<MessageReceive> receiveList) {
        // Skips the DAO call when no valid receiver remains, which leaves the info row saved with
        // no receive rows.
        if (CollectionUtils.isNotEmpty(receiveList)) {
            messageReceiveDao.saveAll(Lists.newArrayList(receiveList));
        }
    }

    /**
     * Puts the template values into a map under fixed keys: first, keyword1 to keyword3, remark
     * and url. The only caller passes empty strings for url and remark.
     */
    private SendMsgRequest getMsgParam(String weixinOpenId, WechatTemplateMsgType msgType, String first, String keyword1, String keyword2, String keyword3, String url, String remark) {
        SendMsgRequest request = new SendMsgRequest();
        Map<String, Object> params = Maps.newHashMap();
        params.put("first", first);
        params.put("keyword1", keyword1);
        params.put("keyword2", keyword2);
        params.put("keyword3", keyword3);
        params.put("remark", remark);
        params.put("url", url);
        request.setWeixinOpenId(weixinOpenId);
        request.setTemplateType(msgType);
        request.setParams(params);
        return request;
    }

    /**
     * Prints the %03d padding used for keyword2, so 0, 1 and 11 print as 000, 001 and 011.
     */
    public static void main(String[] args) {
        System.out.println(String.format("%03d", 0));
        System.out.println(String.format("%03d", 1));
        System.out.println(String.format("%03d", 11));
    }
}
