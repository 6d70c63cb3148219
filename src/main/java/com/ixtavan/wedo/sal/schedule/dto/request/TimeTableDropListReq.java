/*
 * Holds the timetable filters: a date range, a keyword with its type, and an optional teacher,
 * school and room.
 */
package com.ixtavan.wedo.sal.schedule.dto.request;

import lombok.Data;

/**
 * 课表查询条件
 */
@Data
public class TimeTableDropListReq {
    /**
     * 开始、结束日期，时间戳；为空时取本周
     */
    private Long startTime;
    private Long endTime;
    /**
     * 关键词的类型，DropdownListType：班级或学生
     */
    private int type;
    private String query;
    private Long teacherId;
    private Long schoolId;
    private Long roomId;
}
