/*
 * Flat data holder for one student shown in a lesson. Lombok @Data generates its accessors. It
 * carries identity, contact, sign-in and leave times, the teacher's comment, and attendance and
 * feedback codes with display texts.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import com.ixtavan.wedo.dal.office.dto.TeacherStudentCommentDto;

import lombok.Data;

@Data
public class WechatStudentInfo {
    private long id;
    private String name;
    private String headImage;
    private Integer joinType; //1-老师；2-助教
    private String joinTypeStr;
    private String mobile;

    //当前课次记录中记录的签到时间
    private Long siginTime;

    private Long leaveTime;

    //老师对该学生的点评
    private TeacherStudentCommentDto comment;



    private Integer signinStatus;    //学生考勤status
    /**
     * Display text paired with signinStatus. Lombok does not derive it, so callers set both.
     */
    private String signinStatusStr;

    private Integer feedbackStatus;    //助教反馈状态
    private String feedbackStatusStr;
}
