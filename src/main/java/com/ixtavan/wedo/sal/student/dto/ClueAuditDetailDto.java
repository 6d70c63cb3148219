package com.ixtavan.wedo.sal.student.dto;

import lombok.Data;

/**
 * auditStatus is a primitive int, so an unset status reads 0, while unset ids and strings read
 * null.
 */
@Data
public class ClueAuditDetailDto {
    // 审核id
    private Long id;
    private Long studentId;
    // 学生姓名
    private String studentName;
    // 联系电话
    private String mobile;
    private Long schoolId;
    // 校区
    private String schoolName;
    // 申请人id
    private Long applyId;
    // 申请备注
    private String applyRemark;
    // 申请人姓名
    private String applyUserName;
    // 申请时间
    private Long applyTime;
    // 审核状态id
    private int auditStatus;
    // 审核状态
    private String auditStatusStr;
    // 性别
    private String genderStr;
    // 审核备注
    private String auditRemark;
}
