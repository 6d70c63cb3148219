/*
 * Lombok data holder that links a student, lesson and sub type to an invalid type.
 */
package com.ixtavan.wedo.dal.schedule.dto;

import lombok.Data;

@Data
public class TeacherInvalidLessonDto {
    private Long studentId;
    private Long lessonId;
    private Long subTypeId;
    private int invalidType;
}
