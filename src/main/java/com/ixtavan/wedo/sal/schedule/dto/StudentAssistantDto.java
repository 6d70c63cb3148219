package com.ixtavan.wedo.sal.schedule.dto;

import com.ixtavan.wedo.dal.office.dto.CommentForAssistantDto;

import lombok.Data;

/**
 * The student's assistant on a course evaluation, with the student's comment.
 */
@Data
public class StudentAssistantDto {
    private Long id;
    private Long teacherId;
    private String teacherName;
    private String mobile;
    private String headImg;
    private CommentForAssistantDto comment;
}
