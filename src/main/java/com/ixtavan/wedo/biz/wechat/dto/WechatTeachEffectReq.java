package com.ixtavan.wedo.biz.wechat.dto;

import lombok.Data;

/**
 * The month (this month when unset) and the comment status of a teacher's learning-effect sheets.
 */
@Data
public class WechatTeachEffectReq {
    private Integer year;
    private Integer month;
    private Integer status;
}
