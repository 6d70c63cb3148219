package com.ixtavan.wedo.sal.student.dto;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * @description: 潜在学员查询请求
 **/

@Data
public class ClueListReqDto {

    // 当前页
    private Integer pageNum;
    // 每页多少条
    private Integer pageSize = 20;
    // 学生姓名
    private String name;
    // 手机号
    private String mobile;
    // 渠道类型
    private Integer channelType;
    // 咨询状态
    private Integer consultStatus;
    // 学段
    private Integer studyPhase;
    // 所在机构
    private Long schoolId;
    // TMK id
    private Long tmkId;
    // 顾问id
    private Long adviserId;
    // 市场人员id
    private Long marketId;
    // 创建线索时间 - 开始时间
    private Long startTime;
    // 创建线索时间 - 结束时间
    private Long endTime;
    //是否可推荐校区
    private Integer canRecommend;
    //是否有中介
    private Integer hasIntermediary;
    /**
     * A Set, so duplicate user ids collapse; userSchoolIds is a List and keeps duplicates and
     * order.
     */
    private Set<Long> userIds;
    //线索类型
    private Integer clueType;
    /**
     * Filters stay null when omitted; only pageSize has a default, 20.
     */
    private Integer status;
    private List<Long> userSchoolIds;
    private Integer oceanClueType;
}
