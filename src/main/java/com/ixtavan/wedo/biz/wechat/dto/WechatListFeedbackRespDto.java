/*
 * Feedback list row: Long date and time values plus teacher and assistant text, with Lombok
 * accessors.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import lombok.Data;

@Data
public class WechatListFeedbackRespDto {

    private Long feedbackDate;

    private String teacherStr;

    private String assistantName;

    private Long signinTime;

    private Long leaveTime;
}
