package com.ixtavan.wedo.sal.schedule.dto;

import java.util.Calendar;
import java.util.Date;

import lombok.Getter;

/**
 * The start and end of one lesson: the day of the calendar at the two times of day.
 */
@Getter
public class LessonTime {
    private final Date startTime;
    private final Date endTime;

    public LessonTime(Calendar day, TimeStamp start, TimeStamp end) {
        this.startTime = at(day, start);
        this.endTime = at(day, end);
    }

    private static Date at(Calendar day, TimeStamp time) {
        Calendar cal = (Calendar) day.clone();
        cal.set(Calendar.HOUR_OF_DAY, time.getHour());
        cal.set(Calendar.MINUTE, time.getMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
