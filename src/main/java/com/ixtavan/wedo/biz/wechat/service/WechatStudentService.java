/*
 * Student-side queries for the WeChat views: per-student counts; lesson, class and course-record
 * listings; feedback and learning-task lookups for a lesson; and feedback editing by a logged-in
 * user.
 */
package com.ixtavan.wedo.biz.wechat.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatClassInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatCourseInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatLearningTask;
import com.ixtavan.wedo.biz.wechat.dto.WechatLessonInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatListFeedbackReq;
import com.ixtavan.wedo.biz.wechat.dto.WechatListFeedbackRespDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentFeedback;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentFeedbackDto;
import com.ixtavan.wedo.common.model.BaseLoginUser;

import java.util.List;

public interface WechatStudentService {

    Integer getLessonCountTodayByStudent(long studentId);

    Integer getClassCountByStudent(long studentId);

    Integer getLessonRecordCountByStudent(long studentId);

    Integer getFeedbackCount(long studentId);

    List<WechatLessonInfo> getLessonInfoByStudent(long studentId, Long status);

    /**
     * Same lookup as the overload above, with an extra classId. status and classId are boxed Long,
     * while studentId is a primitive long.
     */
    List<WechatLessonInfo> getLessonInfoByStudent(long studentId, Long status, Long classId);

    List<WechatClassInfo> getClassInfosByStudent(long studentId);

    List<WechatCourseInfo> getCourseRecordsByStudent(long studentId);

    List<WechatLessonInfo> getLessonRecordByCourse(long studentId, long courseRecordId);

    /**
     * Unlike the count methods, this takes studentId and lessonId as boxed Long values.
     */
    List<WechatStudentFeedback> getWechatStudentFeedback(Long studentId, Long lessonId);

    List<WechatLearningTask> getWechatStudentLearningTask(Long studentId, Long lessonId);

    /**
     * Write operation. The acting login user is passed alongside the feedback DTO.
     */
    void editFeedback(BaseLoginUser user, WechatStudentFeedbackDto feedback);

    List<WechatStudentFeedback> getWechatStudentFeedbackByParams(WechatListFeedbackReq req, PageDto page);

    /**
     * Takes the same request and paging as getWechatStudentFeedbackByParams, but returns list
     * response DTOs instead of feedback items.
     */
    List<WechatListFeedbackRespDto> listFeedbackRespDto(WechatListFeedbackReq req, PageDto page);
}
