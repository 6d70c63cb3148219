/*
 * Catalogues business events that trigger a notification. Each has an integer code, an event
 * description, a title, a content template, a WeChat-notice flag and a link. Templates use
 * String.format specifiers, often wrapped in literal braces. A map built from values() when the
 * class initializes resolves codes back to constants.
 */
package com.ixtavan.wedo.common.enums;

import com.beust.jcommander.internal.Maps;

import java.util.Map;

public enum MessageBizType {
    /**
     * Templates with two %s expect the name and then the phone number; the braces stay in the
     * output around each value.
     */
    ADD_CLUE_ALLOT_MYSELF(0, "CC新增线索自动归属自己", "新线索", "分配给您一条线索, 姓名: {%s} ,手机号: {%s}", true, ""),
    AUTO_ALLOT_CLUE(1, "自动分配线索", "新线索", "分配给您一条线索, 姓名: {%s} ,手机号: {%s}", true, ""),
    MANUAL_ALLOT_CLUE(2, "手动分配线索", "新线索", "分配给您一条线索, 姓名: {%s} ,手机号: {%s}", true, ""),
    GET_CLUE_FROM_PUB_POOL(3, "从公海和无效池里领取线索", "新线索", "领取一条线索, 姓名: {%s} ,手机号: {%s}", true, ""),
    TMK_TRANSFER_CLUE_TO_CC(4, "TMK转给CC的线索", "新线索", "分配给您一条线索, 姓名: {%s} ,手机号: {%s}", true, ""),
    CC_RETURN_CLUE_TO_TMK(5, "CC退回给TMK的线索", "新线索", "CC退回给您一条线索, 姓名: {%s} ,手机号: {%s}", true, ""),
    TRANSFER_CLUE_TO_CC_BY_FIRST_TIMEOUT(6, "超过首次跟进时间-线索转给其他CC", "首次跟进超时", "线索首次跟进超时，转给其他CC, 姓名: {%s} ,手机号: {%s}", true, ""),
    RETURN_TO_PUB_POOL_BY_LAST_TIMEOUT(7, "最后跟进时间超过-线索回公海", "超时回公海", "线索长时间未跟进，线索回公海, 姓名: {%s} ,手机号: {%s}", true, ""),
    RETURN_TO_PUB_POOL_BY_NOT_DONE(8, "跟进超过N天未成单-线索回公海", "超时回公海", "超过最大跟进时间未成单，线索回公海, 姓名: {%s} ,手机号: {%s}", true, ""),

    GET_NEW_CLUE_FROM_PUB_POOL(9, "可领取公海", "可领取线索", "销售公海池有新线索待领取", true, ""),
    WAIT_TO_ALLOT_CLUE(10, "待分配公海", "待分配线索", "销售公海池有新线索待分配", true, ""),

    ALLOT_STUDENT_TO_ASSISTANT(11, "学员分配助教", "线索TMK变更", "分配给您新学员, 姓名: {%s} ,手机号: {%s}", true, ""),
    /**
     * Three %s: the clue, then the previous and the new follower.
     */
    ALLOT_CLUE_TO_TMK_AGAIN(12, "线索分配TMK", "线索TMK变更", "线索{%s}跟进人由 {%s} 变更为 {%s}", true, ""),
    ALLOT_CLUE_TO_CC_AGAIN(13, "线索分配CC", "线索CC变更", "线索{%s}CC由 {%s} 变更为 {%s}", true, ""),
    /**
     * Constants with an empty content template carry no message text of their own here.
     */
    CLUE_ENROLL(14, "线索报名", "报名", "", true, ""),
    STUDENT_ENROLL(15, "学员续报", "报名", "", true, ""),

    /**
     * Eight arguments in order: two %s, the course name, the original price, the discount as text,
     * then the reduction, the amount received and the refund amount. Each %.2f needs a floating
     * value, so 100.0 prints as 100.00, while an Integer throws IllegalFormatConversionException.
     */
    REFUND_APPLY_AUDIT_FAILED(16, "退费审批不通过", "退费申请未通过", "退费申请未通过！{%s}，{%s}，退费课程：{课程：%s，原价：￥%.2f；优惠：%s，直减￥%.2f，实收：￥%.2f；退费金额：￥%.2f}", true, ""),
    REFUND_APPLY_AUDIT_SUCC(17, "退费审批通过", "退费申请通过", "退费申请通过！{%s}，{%s}，退费课程：{课程：%s，原价：￥%.2f；优惠：%s，直减￥%.2f，实收：￥%.2f；退费金额：￥%.2f}", true, ""),
    ADD_FOLLOW_TIME_AUDIT_FAILED(18, "延长跟进时间审批不通过", "延长跟进时长未通过", "审批未通过！延长{%s} {%s}的跟进时长", true, ""),
    ADD_FOLLOW_TIME_AUDIT_SUCC(19, "延长跟进时间审批通过", "延长跟进时长通过", "审批通过！延长{%s} {%s}的跟进时长", true, ""),

    /**
     * The first %s is the deadline and sits outside braces; the second is wrapped.
     */
    BACK_LOG_SEND_MSG(20, "任务提醒时间到了，发通知", "任务提醒", "截止时间：%s，{%s}", true, ""),
    ALLOT_STUDENT_TO_ASSITANT_AGAIN(21, "重新分配助教", "跟进人变更", "学员{%s}助教由 {%s} 变更为 {%s}", true, ""),
    ALLOT_CLUE_TO_MARKET(22, "线索分配市场", "线索市场变更", "", true, ""),
    ALLOT_STUDENT_TO_CC(23, "学员分配CC", "学员CC变更", "", true, ""),
    ALLOT_STUDENT_TO_TMK(24, "学员分配TMK", "学员TMK变更", "", true, ""),
    STUDY_TASK_FEED_BACK(25, "学习任务反馈", "学习任务反馈", "", true, ""),
    LESSON_COMMENT(26, "课节评价", "课节评价", "", true, ""),
    CLUE_VISIT_NOTIFY(27, "线索到访", "线索到访通知", "线索{%s}已到访", true, ""),
    ADD_LEARNING_TASK(28, "学习任务", "新增学习任务", "", true, ""),
    EDIT_LEARNING_TASK(29, "学习任务", "修改学习任务", "", true, ""),
/**
 * The lone semicolon ends the constant list after the trailing comma, so new constants can be
 * appended above it.
 */
;

    private int type;
    private String event;
    private String title;
    private String content;
    private boolean isSendWechatMsg;// 是否发微信通知,
    private String url;
    
    private static Map<Integer, MessageBizType> cache = Maps.newHashMap();
    
    static{
        for(MessageBizType messageBizType : values() ){
            cache.put(messageBizType.type, messageBizType);
        }
    }
    private MessageBizType(int type, String event, String title, String content, boolean isSendWechatMsg, String url) {
        this.type = type;
        this.event = event;
        this.title = title;
        this.content = content;
        this.isSendWechatMsg = isSendWechatMsg;
        this.url = url;
    }

    public int getType() {
        return type;
    }

    /**
     * Setters change the shared constant for every caller, and setType does not update the map key
     * used by get.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSendWechatMsg() {
        return isSendWechatMsg;
    }

    public void setSendWechatMsg(boolean isSendWechatMsg) {
        this.isSendWechatMsg = isSendWechatMsg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static MessageBizType get(int type) {
        return cache.get(type);
    }
}
