/*
 * Request body for changing one scheduled lesson, identified by lessonId.
 */
package com.ixtavan.wedo.sal.schedule.dto.request;

import java.util.List;

import lombok.Data;

/**
 * 编辑单个课节：时间、教室、老师
 */
@Data
public class EditClassLessonDto {
    private Long lessonId;
    /**
     * 开始时间，时间戳
     */
    private Long startTime;
    /**
     * 结束时间，时间戳
     */
    private Long endTime;
    private Long roomId;
    /**
     * A list, so one lesson can carry several teachers.
     */
    private List<Long> teacherIds;
}
