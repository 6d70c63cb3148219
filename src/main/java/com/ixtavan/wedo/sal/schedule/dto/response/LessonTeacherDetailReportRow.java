package com.ixtavan.wedo.sal.schedule.dto.response;

import lombok.Data;

/**
 * One lesson of a teacher in the teaching-hours detail. The teacher and lesson ids and the teacher
 * name are copied from the teacher's lesson row.
 */
@Data
public class LessonTeacherDetailReportRow {
    private Long lessonId;
    private Long teacherId;
    private String teacherName;
    private Long classId;
    private String className;
    private String code;
    private Long courseId;
    private String courseName;
    private int courseLevel;
    private String courseLevelStr;
    private int courseType;
    private String courseTypeStr;
    private Long subTypeId;
    private String subTypeName;
    private Long subjectId;
    private String subjectName;
    private Long roomId;
    private String roomName;
    private Long schoolId;
    private String schoolName;
    private int studentCount;
    private long startTime;
    private long endTime;
    private String time;
    private String interval;
    private String lessonDurationStr;
    private int isInvalid;
}
