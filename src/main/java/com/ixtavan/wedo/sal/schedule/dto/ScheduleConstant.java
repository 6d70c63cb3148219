/*
 * Holds a shared Calendar upper limit for timestamps; GregorianCalendar months are zero-based, so
 * month 1 is the second month.
 */
package com.ixtavan.wedo.sal.schedule.dto;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ScheduleConstant {
    //时间戳上限
    public static final Calendar MAX_TIMESTAMP_CALEN = new GregorianCalendar(2037, 1, 1);
}
