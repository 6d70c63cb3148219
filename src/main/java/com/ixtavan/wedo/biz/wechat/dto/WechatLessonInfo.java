/*
 * Lesson record gathering class, teacher, course, room, school, timing and status values with an
 * attached comment request and a student list; Lombok's @Data generates getters, setters, equals,
 * hashCode and toString, and several Integer fields sit beside a String field named the same plus
 * Str.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import com.ixtavan.wedo.sal.office.dto.LessonCommentReqDto;
import com.google.common.collect.Lists;
import lombok.Data;

import java.util.List;

@Data
public class WechatLessonInfo {

    private Long id;

    private Long classId;

    private String className;

    private String classCode;

    private Integer classType;

    private String classTypeStr;

    private Long teachreId;

    private String teacherName;

    private Long courseId;

    private String courseName;

    private Integer courseType;

    private String courseTypeStr;

    private Integer courseLevel;

    private String courseLevelStr;

    private Integer index;

    private Long roomId;

    private String roomName;

    private Long schoolId;

    private String schoolName;

    private Long subTypeId;

    private String subTypeName;

    private Long startTime;

    private Long endTime;

    private Integer lessonStatus;

    private String lessonStatusStr;

    private Long duration;

    private Double durationHour;

    private LessonCommentReqDto lessonComment;

    /**
     * Starts as an empty mutable Guava ArrayList, so a new instance returns a non-null list until
     * a setter replaces it.
     */
    private List<WechatStudentInfo> students = Lists.newArrayList();

}
