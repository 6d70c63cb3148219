/*
 * Holds one teacher comment as callers receive it, and copies a stored StudentTeachEffectComment
 * into that shape through toDto.
 */
package com.ixtavan.wedo.sal.student.dto.teach;

import com.ixtavan.wedo.dal.student.po.StudentTeachEffectComment;

import lombok.Data;

/**
 * One teacher's comment on a learning-effect sheet.
 */
@Data
public class TeachEffectCommentResp {
    private long id;
    private long effectId;
    private Long teacherId;
    private String teacherName;
    private String content;
    private int status;
    private String statusStr;
    private Long createTime;

    /**
     * Fills the dto passed in rather than creating one; teacherName and statusStr are left for the
     * caller to set.
     */
    public static void toDto(StudentTeachEffectComment comment, TeachEffectCommentResp dto) {
        dto.setId(comment.getId());
        dto.setEffectId(comment.getEffectId());
        dto.setTeacherId(comment.getTeacherId());
        dto.setContent(comment.getContent());
        dto.setStatus(comment.getStatus());
        // A null createTime stays null; otherwise the Date becomes its getTime milliseconds.
        dto.setCreateTime(comment.getCreateTime() == null ? null : comment.getCreateTime().getTime());
    }
}
