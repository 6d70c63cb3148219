/*
 * Feedback bundle for one student and date: learning tasks plus one feedback object, with Lombok
 * accessors.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import lombok.Data;

import java.util.List;

@Data
public class WechatStudentFeedbackDto {

    private Long studentId;

    private Long date;

    List<WechatLearningTask> learningTaskList;

    private WechatStudentFeedback wechatStudentFeedback;
}
