/*
 * Carries the fields of a student follow-up comment request; Lombok @Data generates its getters,
 * setters, equals, hashCode and toString.
 */
package com.ixtavan.wedo.sal.student.dto.comment;

import lombok.Data;

@Data
public class CommentRequestDto {
    /**
     * The four string fields below start as empty strings, so they are non-null unless set to
     * null; atUserIds has no default and starts as null.
     */
    private Long commentId;
    //存储id
    private String storageIds = "";
    //视频id列表
    private String mediaIds = "";
    //音频id列表
    private String audioIds = "";
    //沟通内容
    private String content = "";
    private Long userId;
    private Long studentId;
    private Long nextFollowTime;
    private int followType;
    //是否里程碑
    private int isMilestone;
    //是否发送微信
    private int isSendWechat;
    //@学生班主任id列表
    private String atUserIds;
    //跟进任务id
    private Long taskId;
}
