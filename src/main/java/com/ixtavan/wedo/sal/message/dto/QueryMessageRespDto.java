/*
 * Holds one received message as shown in the inbox, with its read status and that status's label.
 */
package com.ixtavan.wedo.sal.message.dto;

import lombok.Data;

@Data
public class QueryMessageRespDto {
    private Long id; // 接收记录id
    private String content;
    private Long createTime;
    private String senderName;
    private int status; // @ReadStatus
    private String statusStr;
    private String typeName;
}
