/*
 * Holds a notice's title, content and storage ids, plus sender and receiver ids, each side tagged
 * with a UserRole.
 */
package com.ixtavan.wedo.sal.message.dto;

import com.ixtavan.wedo.common.enums.UserRole;

import java.util.List;

import lombok.Data;

@Data
public class NoticeBaseInfo {
    private String title;
    private String content;
    private List<Long> storageIds;

    private List<Long> receiverIds;
    private UserRole receiverRole;
    private Long senderId;
    private UserRole senderRole;
}
