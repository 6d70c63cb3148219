/*
 * Declares a single call that takes an organization number and a time window and returns a Long.
 */
package com.ixtavan.wedo.sal.schedule.service;

import java.util.Date;

/**
 * 学生上课消耗
 */
public interface LessonConsumRecordService {

    Long doConsum(String orgNumber,Date startTime, Date endTime);

}
