/*
 * Holds the basic facts of one lesson as shown: class and course, index, times, room with its
 * school, and teachers.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import java.util.List;

import lombok.Data;

@Data
public class LessonBaseInfoDto {
    //课节ID
    private Long lessonId;
    private Long classId;
    private String className;
    private Long courseId;
    private String courseName;
    //课节序号
    private int index;
    private Long startTime;
    private Long endTime;
    //时长文字描述
    private String duration;
    private Long roomId;
    private String roomName;
    private Long schoolId;
    private String schoolName;
    /**
     * A list, so one lesson can show several teachers.
     */
    private List<IdAndNameDto> teachers;
}
