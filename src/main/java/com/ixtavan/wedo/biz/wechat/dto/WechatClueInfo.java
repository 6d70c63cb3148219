package com.ixtavan.wedo.biz.wechat.dto;

import lombok.Data;

/**
 * A clue as the staff portal lists it: days followed and days left to follow.
 */
@Data
public class WechatClueInfo {
    private Long id;
    private String name;
    private String mobile;
    private Integer followedDate;
    private Integer leftFollowDate;
}
