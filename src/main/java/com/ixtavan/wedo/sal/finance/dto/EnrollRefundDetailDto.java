/*
 * Holds the view data for one enrollment refund: student, course, payment and consumption
 * sections, requested and actual refund amounts, and separate apply and audit records, each with a
 * user name, time and remark.
 */
package com.ixtavan.wedo.sal.finance.dto;

import java.util.List;

import lombok.Data;

@Data
public class EnrollRefundDetailDto {
    private Long id;
    private EnrollStudentInfoDto studentInfo;
    private EnrollCourseInfoDto courseInfo;
    private EnrollPayInfoDto payInfo;
    private List<EnrollConsumInfoDto> consumInfos;
    private String remark;
    private Double refundMoney;
    private Double realRefundMoney;
    private Long applyId;
    private String applyUserName;
    private Long applyTime;
    private String applyRemark;
    private Integer auditStatus;
    private String auditStatusStr;
    private Long auditId;
    private String auditUserName;
    private Long auditTime;
    private String auditRemark;
}
