package com.ixtavan.wedo.sal.wechat.dto;

import com.ixtavan.wedo.sal.wechat.enums.WechatTemplateMsgType;

import java.util.Map;

import lombok.Data;

/**
 * One template message: params holds the template's fields (first, keyword1.., remark) and the link
 * under key url.
 */
@Data
public class SendMsgRequest {
    private String weixinOpenId;
    private WechatTemplateMsgType templateType;
    private Map<String, Object> params;
}
