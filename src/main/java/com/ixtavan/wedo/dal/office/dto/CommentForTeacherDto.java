/*
 * Carries five int fields, each defaulting to zero.
 */
package com.ixtavan.wedo.dal.office.dto;

import lombok.Data;

@Data
public class CommentForTeacherDto {
    /**
     * Lombok still names the accessors getSpeciality and setSpeciality.
     */
    private int Speciality;
    private int interest;
    private int participatory;
    private int homeworkCorrecting;
    private int askAndQuestion;
}
