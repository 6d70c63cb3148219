/*
 * Lombok-accessed request naming a class, a student and lessons to enroll.
 */
package com.ixtavan.wedo.sal.dto.clazz;

import lombok.Data;

import java.util.List;

@Data
public class JoinClassReq {
    private Long classId;
    private Long studentId;
    private List<JoinClassEnrollLessonReq> courseLessons;
}
