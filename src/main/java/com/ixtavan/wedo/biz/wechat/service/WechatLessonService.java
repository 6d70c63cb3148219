/*
 * Sends lesson schedule notices, one call for teachers and one for students, within a start/end
 * time window.
 */
package com.ixtavan.wedo.biz.wechat.service;

import java.util.Date;

public interface WechatLessonService {

    void sendTeacherLessonSchedule(Date startTime, Date endTime);

    void sendStudentLessonSchedule(Date startTime, Date endTime);



}
