package com.ixtavan.wedo.sal.student.dto.wechat;

import lombok.Data;

/**
 * One student that a WeChat user may enter as, with the token and the page to jump to.
 */
@Data
public class WechatStudentListDto {
    private String studentName;
    private String token;
    private String jumpUrl;
}
