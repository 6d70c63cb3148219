/*
 * Tests message sending and the inbox end to end, with a sender and two receivers who share one
 * role and school, only one of whom has a WeChat openId. Each test checks what a send leaves
 * behind in two places: the inboxes, through MessageQueryService, and the WeChat template pushes
 * that the StandInServer records for each openId. Notices and user messages differ in sender name
 * and in whether anything is pushed. Marking read, counting, bell lists and paging are checked
 * against one receiver's three messages.
 */
package com.ixtavan.wedo.sal.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.ReadStatus;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.dal.message.po.MessageReceive;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.message.dto.PageInfo;
import com.ixtavan.wedo.sal.message.dto.QueryMessageRespDto;
import com.ixtavan.wedo.sal.message.service.MessageQueryService;
import com.ixtavan.wedo.sal.message.service.MessageSendService;
import com.ixtavan.wedo.sal.wechat.dto.SendMsgRequest;
import com.ixtavan.wedo.sal.wechat.enums.WechatTemplateMsgType;
import com.ixtavan.wedo.sal.wechat.service.MsgSendService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.StandInServer;

/**
 * Internal messages, system notices pushed to WeChat, and the inbox through the start's context.
 */
class MessageJobsTest extends JobsTestBase {

    @Autowired private MessageSendService messageSendService;
    @Autowired private MessageQueryService messageQueryService;
    @Autowired private MsgSendService msgSendService;

    /**
     * A fresh tag() value for each test, added to every name and content, so rows from earlier
     * tests don't match these assertions.
     */
    private String tag;
    private User sender;
    private User withWechat;
    private User withoutWechat;

    /**
     * Runs before each test, so every test starts with new users and an empty inbox; the sender is
     * logged in when the test begins.
     */
    @BeforeEach
    void makeStaff() throws Exception {
        tag = tag();
        School school = school("校区" + tag);
        Role role = role("顾问" + tag, RoleType.TEACHER);
        sender = user("发件人" + tag, -1L, role, school);
        withWechat = user("微信" + tag, sender.getId(), role, school);
        // Only this receiver gets an openId, and only the weixinOpenId column is written back, so
        // the other receiver has no WeChat binding.
        withWechat.setWeixinOpenId("openid-" + tag);
        userDao.update(withWechat, "weixinOpenId");
        withoutWechat = user("无微信" + tag, sender.getId(), role, school);
        login(sender);
    }

    @Test
    void noticeReachesEveryInboxAndTheWechatOfReceiversWhoHaveIt() {
        String content = "线索" + tag + "已到访";
        // A notice carries a business type and a key instead of a sender; it goes to both
        // receivers at once.
        assertTrue(messageSendService.createNotifyMessage(Lists.newArrayList(withWechat.getId(), withoutWechat.getId()),
                content, MessageBizType.CLUE_VISIT_NOTIFY, "clue-" + tag));
        for (User receiver : Lists.newArrayList(withWechat, withoutWechat)) {
            List<MessageReceive> inbox = messageQueryService.queryReceiveMessage(receiver.getId(), null);
            assertEquals(1, inbox.size());
            assertEquals(content, inbox.get(0).getMessageInfo().getContent());
            // A notice shows "系统" as its sender, because no sender is passed.
            assertEquals("系统", inbox.get(0).getMessageInfo().getSenderUname());
        }
        List<Map<String, Object>> pushed = StandInServer.sentWechatTemplates(withWechat.getWeixinOpenId());
        assertEquals(1, pushed.size());
        assertEquals("tpl-staff-notify", pushed.get(0).get("template_id"));
        Map<?, ?> data = (Map<?, ?>) pushed.get(0).get("data");
        assertEquals(Collections.singletonMap("value", content), data.get("keyword3"));
        // keyword3 holds the notice text; keyword2 holds the fixed code the send path fills in.
        assertEquals(Collections.singletonMap("value", "WEDO-027"), data.get("keyword2"));
        // The receiver without WeChat has the notice in the inbox only.
        assertEquals(1, StandInServer.sentWechatTemplates(null).stream()
                .filter(m -> m.get("data").toString().contains(content)).count());
    }

    @Test
    void userMessageGoesToTheReceiversOnlyAndNeedsOne() {
        // The 0L and null entries reach no inbox; only withoutWechat gets the message, and the
        // call still reports success.
        assertTrue(messageSendService.createUserMessage(Lists.newArrayList(withoutWechat.getId(), 0L, null),
                "周会" + tag, sender.getId(), sender.getName()));
        List<MessageReceive> inbox = messageQueryService.queryReceiveMessage(withoutWechat.getId(), ReadStatus.UNREAD.getStatus());
        assertEquals(1, inbox.size());
        assertEquals(sender.getName(), inbox.get(0).getMessageInfo().getSenderUname());
        // An unread entry reports its status as "未读".
        assertEquals("未读", inbox.get(0).getStatusStr());
        // Without a sender the message is the system's; a user message is never pushed to WeChat.
        messageSendService.createUserMessage(Lists.newArrayList(withWechat.getId()), "系统" + tag, null, "someone");
        assertEquals("系统", messageQueryService.queryReceiveMessage(withWechat.getId(), null).get(0).getMessageInfo().getSenderUname());
        // A receiver named twice gets the message once.
        messageSendService.createUserMessage(Lists.newArrayList(withWechat.getId(), withWechat.getId()), "重复" + tag, sender.getId(), sender.getName());
        // Two entries: the system message sent just above and a single copy of the duplicated
        // send, not three.
        assertEquals(2, messageQueryService.queryReceiveMessage(withWechat.getId(), null).size());
        // User messages, unlike notices, never cause a WeChat push.
        assertTrue(StandInServer.sentWechatTemplates(withWechat.getWeixinOpenId()).isEmpty());
        // An empty receiver list is refused with an exception, not a false result.
        assertThrows(RuntimeException.class,
                () -> messageSendService.createUserMessage(Collections.emptyList(), "空" + tag, sender.getId(), sender.getName()));
    }

    @Test
    void wechatRefusalIsReportedNotThrown() {
        SendMsgRequest request = new SendMsgRequest();
        request.setWeixinOpenId("");
        request.setTemplateType(WechatTemplateMsgType.STUDENT_NOTIFY);
        Map<String, Object> params = Maps.newHashMap();
        params.put("first", "你好" + tag);
        params.put("url", "");
        request.setParams(params);
        assertFalse(msgSendService.sendMsg(request));
        request.setWeixinOpenId("openid-student-" + tag);
        // With a real openId the same request succeeds, and the STUDENT_NOTIFY type selects the
        // student template.
        assertTrue(msgSendService.sendMsg(request));
        assertEquals("tpl-student-notify", StandInServer.sentWechatTemplates(request.getWeixinOpenId()).get(0).get("template_id"));
    }

    @Test
    void inboxCountsListsPagesAndMarksRead() throws Exception {
        Long uid = withoutWechat.getId();
        for (int i = 1; i <= 3; i++) {
            messageSendService.createUserMessage(Lists.newArrayList(uid), "第" + i + "条" + tag, sender.getId(), sender.getName());
        }
        List<MessageReceive> unread = messageQueryService.queryReceiveMessage(uid, ReadStatus.UNREAD.getStatus());
        // Ids are sorted ascending, so ids.get(0) is the oldest message and the later sublists
        // pick the newer ones.
        List<Long> ids = unread.stream().map(MessageReceive::getId).sorted().collect(Collectors.toList());
        assertEquals(3, messageQueryService.queryNewReceiveCount(uid));
        assertEquals(3, messageQueryService.querySendMessage(sender.getId(), 1).size());
        // A message that was just created is dated "刚刚".
        assertEquals("刚刚", unread.get(0).getDateStr());
        assertEquals(3, messageQueryService.queryNewReceiveMessageBell(uid).size());

        // Only the receiver can mark a message read.
        assertFalse(messageQueryService.readMessage(sender.getId(), ids.get(0)));
        assertTrue(messageQueryService.readMessage(uid, ids.get(0)));
        assertEquals(2, messageQueryService.queryNewReceiveCount(uid));
        // Only unread entries with an id above the one given come back: ids[0] is read, and after
        // ids[1] only ids[2] is left.
        assertEquals(ids.subList(2, 3), messageQueryService.queryNewReceiveMessage(uid, ids.get(1)).stream()
                .map(MessageReceive::getId).collect(Collectors.toList()));
        // The batch returns how many rows changed, 2 here, which brings the unread count from 2 to
        // 0.
        assertEquals(2, messageQueryService.readMessageBatch(uid, ids.subList(1, 3)));
        assertEquals(0, messageQueryService.queryNewReceiveCount(uid));
        assertTrue(messageQueryService.queryNewReceiveMessageBell(uid).isEmpty());
        assertEquals(3, messageQueryService.queryReceiveMessage(uid, ReadStatus.READ.getStatus()).size());

        // With page number and size both 2, the second page holds the last 1 of the 3 messages,
        // and the page count still reports all 3.
        PageInfo<MessageReceive> page = messageQueryService.queryPageReceiveMessage(uid, 2, 2);
        assertEquals(1, page.getList().size());
        assertEquals(3, page.getPage().getCount());
        assertTrue(page.getList().get(0).getMessageInfo().getContent().endsWith(tag));

        // queryMessage reads the inbox of the logged-in user.
        login(withoutWechat);
        List<QueryMessageRespDto> mine = messageQueryService.queryMessage(new PageDto());
        Set<String> contents = mine.stream().map(QueryMessageRespDto::getContent).collect(Collectors.toSet());
        assertEquals(3, contents.size());
        assertTrue(contents.contains("第2条" + tag));
        // All three were marked read above, so every entry shows "已读".
        assertEquals("已读", mine.get(0).getStatusStr());
        assertEquals(sender.getName(), mine.get(0).getSenderName());
    }
}
