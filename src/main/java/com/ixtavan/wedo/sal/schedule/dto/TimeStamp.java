/*
 * Parses the start or end text of a lesson into hour and minute; for example, "14:05" gives hour
 * 14 and minute 5.
 */
package com.ixtavan.wedo.sal.schedule.dto;

import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;

import java.text.ParseException;
import java.util.Calendar;

import lombok.Data;

import org.apache.commons.lang3.time.DateUtils;

/**
 * A time of day in hours and minutes, read from the "HH:mm" text of a lesson request.
 */
@Data
public class TimeStamp {
    private int hour;
    private int minute;

    public static TimeStamp parse(String time) {
        Calendar cal = Calendar.getInstance();
        try {
            // Only the hour and minute of the parsed date are read afterwards. A null text is not
            // caught here, because parseDate rejects null with IllegalArgumentException.
            cal.setTime(DateUtils.parseDate(time, "HH:mm"));
        } catch (ParseException e) {
            // Text that does not parse surfaces as a BusinessException with the user-facing
            // message instead of a ParseException.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上课/下课时间格式错误");
        }
        TimeStamp stamp = new TimeStamp();
        // HOUR_OF_DAY gives the 24-hour value, so "21:30" yields 21 and not 9.
        stamp.setHour(cal.get(Calendar.HOUR_OF_DAY));
        stamp.setMinute(cal.get(Calendar.MINUTE));
        return stamp;
    }
}
