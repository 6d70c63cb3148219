/*
 * Holds one communication record as sent back: its id, content and time, follow type as code and
 * text, the author, the student, and its attachment and audio references.
 */
package com.ixtavan.wedo.sal.student.dto.comment;

import lombok.Data;

@Data
public class CommentResponseDto {
    private Long commentId;
    //沟通内容
    private String content;
    private Long createTime;
    private int followType;
    private String followTypeStr;
    //是否里程碑
    private Integer isMilestone;
    private Long userId;
    private String userName;
    private Long studentId;
    private String studentName;
    private String statusStr;
    //存储id及其地址
    private String storageIds;
    private String urls;
    //音频id，转换后为音频地址
    private String audioIds;
    private String audioUrl;
    private long talkDuration;
}
