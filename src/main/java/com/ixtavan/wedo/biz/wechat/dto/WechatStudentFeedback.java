/*
 * Converts a stored StudentFeedback to the DTO the WeChat side sends, and back again. from copies
 * the fields, turns the feedback Date into epoch milliseconds and leaves pics null, while
 * toStudentFeedback turns the milliseconds back into a Date.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.dal.student.po.StudentFeedback;

import java.util.Date;

import lombok.Data;

/**
 * One feedback of an assistant on a student's day: the overall one, or one on a learning subtask.
 * feedbackDate is the day's local midnight in epoch milliseconds; pics holds the picture urls of
 * storageIds.
 */
@Data
public class WechatStudentFeedback {
    private Long id;
    private Long studentId;
    private Long feedbackDate;
    private Integer feedbackType;
    private Long learningTaskId;
    private Long learningSubtaskId;
    private Long userId;
    private Integer score;
    private String content;
    private String storageIds;
    private String pics;

    public static WechatStudentFeedback from(StudentFeedback feedback) {
        WechatStudentFeedback dto = new WechatStudentFeedback();
        dto.setId(feedback.getId());
        dto.setStudentId(feedback.getStudentId());
        // A missing date stays null instead of failing on getTime.
        dto.setFeedbackDate(feedback.getFeedbackDate() == null ? null : feedback.getFeedbackDate().getTime());
        dto.setFeedbackType(feedback.getFeedbackType());
        dto.setLearningTaskId(feedback.getLearningTaskId());
        dto.setLearningSubtaskId(feedback.getLearningSubtaskId());
        dto.setUserId(feedback.getUserId());
        dto.setScore(feedback.getScore());
        dto.setContent(feedback.getContent());
        dto.setStorageIds(feedback.getStorageIds());
        return dto;
    }

    /**
     * Neither id nor pics is copied. The result carries only the feedback's own fields, and its
     * delete flag and update time are set here rather than taken from the DTO.
     */
    public StudentFeedback toStudentFeedback() {
        StudentFeedback feedback = new StudentFeedback();
        feedback.setStudentId(studentId);
        // Gives the same instant as the milliseconds, so calling from and then this method leaves
        // the date unchanged.
        feedback.setFeedbackDate(feedbackDate == null ? null : new Date(feedbackDate));
        feedback.setFeedbackType(feedbackType);
        feedback.setLearningTaskId(learningTaskId);
        feedback.setLearningSubtaskId(learningSubtaskId);
        feedback.setUserId(userId);
        feedback.setScore(score);
        feedback.setContent(content);
        feedback.setStorageIds(storageIds);
        feedback.setIsDel(BizConf.FALSE);
        feedback.setUpdateTime(new Date());
        return feedback;
    }
}
