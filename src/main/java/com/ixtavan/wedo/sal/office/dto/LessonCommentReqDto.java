/*
 * Copies a lesson's feedback between the stored LessonComment and this request. toLessonComment
 * writes the lesson id and the three texts onto a comment. toDto reads those back onto the request
 * together with the comment's status.
 */
package com.ixtavan.wedo.sal.office.dto;

import com.ixtavan.wedo.dal.office.dto.LessonCommentDto;
import com.ixtavan.wedo.dal.office.po.LessonComment;

import lombok.Data;

/**
 * A teacher's feedback on a lesson: the texts of LessonCommentDto, the lesson and its CommentStatus.
 */
@Data
public class LessonCommentReqDto extends LessonCommentDto {
    private Long lessonId;
    private Integer status;

    /**
     * Status is not copied in this direction, so the comment's status has to be set by the caller.
     */
    public static void toLessonComment(LessonComment comment, LessonCommentReqDto dto) {
        comment.setLessonId(dto.getLessonId());
        comment.setContent(dto.getContent());
        comment.setAssingmentContent(dto.getAssingmentContent());
        comment.setLastAssingmentContent(dto.getLastAssingmentContent());
    }

    public static void toDto(LessonComment comment, LessonCommentReqDto dto) {
        dto.setLessonId(comment.getLessonId());
        dto.setStatus(comment.getStatus());
        dto.setContent(comment.getContent());
        dto.setAssingmentContent(comment.getAssingmentContent());
        dto.setLastAssingmentContent(comment.getLastAssingmentContent());
    }
}
