/*
 * Checks the input for a lesson conflict query. validate() parses the start and end strings as
 * yyyy-MM-dd HH:mm into startTimeDate and endTimeDate, so it must run before those fields are
 * read. It also requires a teacher or a room and positive paging values. It stops at the first
 * failure and throws a RuntimeException.
 */
package com.ixtavan.wedo.sal.schedule.dto.request;

import java.text.ParseException;
import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

@Data
public class LessonConflictCheckDto {
    /**
     * 允许为空，新增/编辑单次课程的时候传入
     */
    private Long lessonId;
    private Long teacherId;
    private Long roomId;
    /**
     * 日期及时间需要一起传入格式yyyy-MM-dd HH:mm
     */
    private String startTime;
    private Date startTimeDate;
    /**
     * 日期及时间需要一起传入格式yyyy-MM-dd HH:mm
     */
    private String endTime;
    private Date endTimeDate;
    /**
     * These defaults give page 1 with 10 rows when the caller never sets paging.
     */
    private int pageNum = 1;
    private int pageSize = 10;

    public void validate() {
        if (StringUtils.isEmpty(this.startTime)) {
            throw new RuntimeException("需要传入课节开始时间");
        }

        try {
            startTimeDate = DateUtils.parseDate(this.startTime, "yyyy-MM-dd HH:mm");
        } catch (ParseException e) {
            throw new RuntimeException("开始时间格式有误");
        }

        if (StringUtils.isEmpty(this.endTime)) {
            throw new RuntimeException("需要传入课节结束时间");
        }
        try {
            endTimeDate = DateUtils.parseDate(this.endTime, "yyyy-MM-dd HH:mm");
        } catch (ParseException e) {
            throw new RuntimeException("结束时间格式有误");
        }
        // An id counts as given only when it is positive: teacherId 0 with roomId null fails,
        // while teacherId 5 with no room passes.
        if ((teacherId == null || teacherId <= 0L) && (roomId == null || roomId <= 0L)) {
            throw new RuntimeException("教室Id和老师Id最少需要传入一个");
        }

        if (pageNum <= 0) {
            throw new RuntimeException("页数不能小于0");
        }

        if (pageSize <= 0) {
            throw new RuntimeException("每页获取条数不能小于0");
        }
    }

}
