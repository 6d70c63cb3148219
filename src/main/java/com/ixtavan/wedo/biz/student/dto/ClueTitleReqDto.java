package com.ixtavan.wedo.biz.student.dto;

import lombok.Data;

/**
 * 生成线索标题dto
 */
@Data
public class ClueTitleReqDto {

    // 选中
    private Long id;
    // 姓名
    private String name;
    // 手机号
    private String mobile;
    // 性别
    private int gender;
    // 性别
    private String genderStr;
    // 线索渠道
    private int channelType;
    /**
     * Stored apart from channelType; nothing here keeps the two consistent, so whoever fills one
     * sets the other.
     */
    private String channelTypeStr;
    // 目标学校ID
    private long schoolId;
    // 目标学校
    private String schoolName;
    // 目标专业ID
    private long subjectId;
    // 目标专业
    private String subjectName;
    // 意向国家
    private String purposerCountry;
    // 联系时间
    private long petitionTime;
    // 下次跟进日期
    private long nextRemindTime;
    // 上次跟进日期
    private int lastFollowDate;
    // 状态
    private int status;
    // 线索类型
    private int clueType;
    // 公海线索类型
    private int oceanClueType;
    // 线索联系状态
    private Integer consultStatus;
    // 学员学习阶段
    private Integer studyPhase;
    // One客户后台账号
    private String oneCourseAccount;
    // 数据状态
    private Integer dataStatus;
    /**
     * Unlike the int fields, dataStatus is Integer, so it can stay null when unset instead of
     * defaulting to 0.
     */
    private String dataStatusStr;
}
