/*
 * Carries a student id and mobile number with a needRecord int flag.
 */
package com.ixtavan.wedo.sal.call.dto;

import lombok.Data;

@Data
public class CallReqDto {
    private Long studentId;
    private String mobile;
    private int needRecord;
}
