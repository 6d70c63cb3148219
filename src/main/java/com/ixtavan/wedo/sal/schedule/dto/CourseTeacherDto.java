package com.ixtavan.wedo.sal.schedule.dto;

import com.ixtavan.wedo.dal.office.dto.CommentForTeacherDto;

import lombok.Data;

/**
 * One teacher of a course sub-type on a student's course evaluation, with the student's comment.
 */
@Data
public class CourseTeacherDto {
    private Long id;
    private Long teacherId;
    private String teacherName;
    private String mobile;
    private String headImg;
    private Long subTypeId;
    private String subTypeName;
    private CommentForTeacherDto comment;
}
