package com.ixtavan.wedo.dal.office.dto;

import com.ixtavan.wedo.dal.office.po.TeacherStudentComment;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class TeacherStudentCommentDto {
    private Long id;
    private Long lessonId;
    private Long studentId;
    private String comment;

    /**
     * Copies the properties that the PO and this DTO share by name.
     */
    public static TeacherStudentCommentDto toDto(TeacherStudentComment comment) {
        TeacherStudentCommentDto dto = new TeacherStudentCommentDto();
        BeanUtils.copyProperties(comment, dto);
        return dto;
    }

    /**
     * Fills the passed PO in place from the shared properties; its id is kept, so an existing
     * comment can be updated with a DTO that carries no id.
     */
    public static void toPo(TeacherStudentComment comment, TeacherStudentCommentDto dto) {
        BeanUtils.copyProperties(dto, comment, "id");
    }
}
