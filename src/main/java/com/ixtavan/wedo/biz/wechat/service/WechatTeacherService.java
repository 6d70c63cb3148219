/*
 * Teacher-side queries for the WeChat views. They cover lesson, class and lesson-record counts;
 * lesson, class and student listings; a lesson detail; a class title; and a statistic for a given
 * year and month.
 */
package com.ixtavan.wedo.biz.wechat.service;

import com.ixtavan.wedo.biz.wechat.dto.WechatClassInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatLessonInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatTeacherStatistic;

import java.util.List;

public interface WechatTeacherService {

    Integer getLessonCountTodayByTeacher(long teacherId);

    Integer getClassCountByTeacher(long teacherId);

    Integer getLessonRecordCountMonthByTeacher(long teacherId);

    /**
     * classId is a boxed Long, unlike the primitive teacherId.
     */
    List<WechatLessonInfo> getLessonInfosOfTeacher(long teacherId, Long classId);

    WechatLessonInfo getLessonInfoDetail(long teacherId, long lessonId);

    List<WechatClassInfo> getClassesOfTeacher(long teacherId, Integer state);

    List<WechatLessonInfo> getLessonInfosOfClass(long classId);

    List<WechatStudentInfo> getStudentInfosOfClass(long classId);

    WechatClassInfo getClassTitle(long classId);

    /**
     * Returns one WechatTeacherStatistic holding per-phase durations and per-class lesson groups
     * for the given year and month.
     */
    WechatTeacherStatistic getWechatTeacherStatistic(long teacherId, int year, int month);

}
