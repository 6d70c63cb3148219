package com.ixtavan.wedo.biz.wechat.dto;

import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectBase;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A learning-effect sheet with its student and the teacher's comment on it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class WechatTeachEffectInfo extends TeachEffectBase {
    private String studentName;
    private String headImage;
    private String testTypeStr;
    private Long commentId;
    private String content;
    private Integer status;
    private String statusStr;
}
