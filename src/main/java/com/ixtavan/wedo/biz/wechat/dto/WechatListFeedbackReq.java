package com.ixtavan.wedo.biz.wechat.dto;

import lombok.Data;

/**
 * A student's feedback wanted between two days, in epoch milliseconds.
 */
@Data
public class WechatListFeedbackReq {
    private Long studentId;
    private Long startTime;
    private Long endTime;
}
