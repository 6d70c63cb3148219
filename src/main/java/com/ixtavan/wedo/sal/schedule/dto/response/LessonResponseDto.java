package com.ixtavan.wedo.sal.schedule.dto.response;

import lombok.Data;

/**
 * Lombok generates accessors, equals and hashCode. The int fields read 0 when never set, while the
 * Long and String fields read null, so 0 cannot be told apart from unset.
 */
@Data
public class LessonResponseDto {
    //课节ID
    private Long lessonId;
    //班级ID
    private Long classId;
    //班级名称
    private String className;
    //教师
    private String teachers;
    //教室
    private Long roomId;
    //教室名称
    private String roomName;
    //课程ID
    private Long courseId;
    //课程名称
    private String courseName;
    //课程类型
    private Integer courseType;
    //课程类型中文
    private String courseTypeStr;
    //课程子类型
    private Long subTypeId;
    //课程子类型名称
    private String subTypeName;
    //课节序号
    private int index;
    //开始时间
    private Long startTime;
    //结束时间
    private Long endTime;
    //课节状态
    private int lessonStatus;
    //课节状态文字描述
    private String lessonStatusStr;
    //校区ID
    private Long schoolId;
    //校区名称
    private String schoolName;
    //颜色
    private String color;
    //课节排课冲突的类型
    private int conflictType;
    //课节排课冲突的类型的中文描述
    private String conflictTypeStr;
    //已加入学生数
    private int studentCount;
    //学生数上限
    private int countLimit;
}
