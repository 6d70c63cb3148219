package com.ixtavan.wedo.sal.wechat.enums;

/**
 * The WeChat template of a message; each has its template id in hosts.properties (wechat.template.NAME).
 */
public enum WechatTemplateMsgType {
    LESSON_SCHEDULE, // 课程安排提醒
    STAFF_NOTIFY, // 员工通知
    STUDENT_NOTIFY; // 学员通知
}
