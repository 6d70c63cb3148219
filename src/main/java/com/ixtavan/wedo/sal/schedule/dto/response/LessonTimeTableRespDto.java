/*
 * Adds timetable figures to a lesson response: the student total, finished lessons and class code.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality ignores parent fields; color, schoolId and schoolName hide the parent's same-named
 * fields.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class LessonTimeTableRespDto extends LessonResponseDto{
    //总学生数
    private int totalStudent;
    //已上课数
    private int finishedLessons;
    //颜色
    private String color;
    //班级所在的校区id
    private Long schoolId;
    //班级所在的校区名称
    private String schoolName;
    //班级code
    private String code;
}
