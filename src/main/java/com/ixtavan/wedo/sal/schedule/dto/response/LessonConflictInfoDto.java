/*
 * Flat record of one lesson used in conflict reporting, holding the ids and names of its course,
 * sub-type, class, teacher and room plus start and end times.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import lombok.Data;

@Data
public class LessonConflictInfoDto {

    private Long lessonId;

    private Long courseId;

    private String courseName;

    private Long lessonStartTime;

    private Long lessonEndTime;

    /**
     * Primitive int, so it reads 0 when never set, unlike the nullable Long fields.
     */
    private int index;

    private Long subTypeId;

    private String subTypeName;

    private Long classId;

    private String className;

    private Long teacherId;

    private String teacherName;

    private Long roomId;

    private String roomName;


}
