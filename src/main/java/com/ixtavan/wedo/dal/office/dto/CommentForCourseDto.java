/*
 * Carries three int fields, each zero until set, with Lombok-generated accessors.
 */
package com.ixtavan.wedo.dal.office.dto;

import lombok.Data;

@Data
public class CommentForCourseDto {
    private int lessonTime;
    private int lessonFreq;
    private int roomArrange;
}
