package com.ixtavan.wedo.sal.wechat.dto;

import lombok.Data;

/**
 * Who a WeChat page link is for; written into the link's token.
 */
@Data
public class RequestToken {
    private Long id;
    private String mobile;
    private int userRole;
}
