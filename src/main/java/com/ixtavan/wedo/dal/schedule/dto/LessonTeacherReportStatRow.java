/*
 * Sums lesson figures for one teacher in a report. The increase methods add to the valid and
 * invalid lesson counts and durations. Each duration change also rewrites its formatted string,
 * which divides the total by 3600 through BaseUtils.divided and shows two decimals.
 */
package com.ixtavan.wedo.dal.schedule.dto;

import com.ixtavan.wedo.common.util.BaseUtils;

import lombok.Data;

@Data
public class LessonTeacherReportStatRow {
    private Long teacherId;
    private String teacherName;
    private int lessonCount;
    private int invalidLessonCount;
    private long lessonDuration;
    private long invalidLessonDuration;
    private String lessonDurationStr;
    private String invalidLessonDurationStr;
    private String content;

    public void increaseLessonCount(int count) {
        lessonCount += count;
    }

    public void increaseLessonDuration(long duration) {
        lessonDuration += duration;
        // The string is refreshed only in these increase methods. It stays null until a duration
        // is added, and it goes stale if a Lombok setter changes the total.
        lessonDurationStr = millssConvertToHour(lessonDuration);
    }

    public void increaseInvalidLessonCount(int count) {
        invalidLessonCount += count;
    }

    public void increaseInvalidDuration(long inValidHour) {
        invalidLessonDuration += inValidHour;
        invalidLessonDurationStr = millssConvertToHour(invalidLessonDuration);
    }

    public String millssConvertToHour(Long duration) {
        return String.format("%.2f", BaseUtils.divided(duration, 3600, 2));
    }
}
