/*
 * Refund request naming an enrollment and a course, with a remark and the refund amount as a
 * Double.
 */
package com.ixtavan.wedo.sal.finance.dto;

import lombok.Data;

@Data
public class RefundReq {
    private Long enrollId;
    private Long courseId;
    private String remark;
    private Double refundMoney;
}
