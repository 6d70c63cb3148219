/*
 * Holds a call's details with its status nested in info, and merges them into an existing
 * StudentCall. The merge takes customerSerNum from the top level and the status fields from info,
 * skipping null numbers and null or blank strings so existing values survive. The other top-level
 * fields are not copied, and isRL is not taken from info.
 */
package com.ixtavan.wedo.sal.call.dto;

import com.ixtavan.wedo.dal.call.po.StudentCall;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CallDetailRespDto {
    private String uniqKey;
    private Integer needRecord;
    private String sourceMobile;
    private String targetMobile;
    private String customerSerNum;
    private String fromSerNum;
    private Long maxCallTime;
    private String callBack;
    /**
     * Reuses CallBackReqDto, so the nested status has the same fields as a callback payload.
     */
    private CallBackReqDto info;
    public static void toStudentCall(CallDetailRespDto dto, StudentCall studentCall) {
        if (StringUtils.isNotBlank(dto.getCustomerSerNum())) {
            studentCall.setCustomerSerNum(dto.getCustomerSerNum());
        }
        // With a null info, customerSerNum is the only field that can change.
        if (dto.getInfo() != null) {
            if (dto.getInfo().getAlertintDuration() != null) {
                studentCall.setAlertingDuration(dto.getInfo().getAlertintDuration());
            }
            if (StringUtils.isNotBlank(dto.getInfo().getAudioUrl())) {
                studentCall.setAudioUrl(dto.getInfo().getAudioUrl());
            }
            if (StringUtils.isNotBlank(dto.getInfo().getOrderId())) {
                studentCall.setOrderId(dto.getInfo().getOrderId());
            }
            if (dto.getInfo().getTalkDuration() != null) {
                studentCall.setTalkDuration(dto.getInfo().getTalkDuration());
            }
            if (dto.getInfo().getByeType() != null) {
                studentCall.setByeType(dto.getInfo().getByeType());
            }
            if (dto.getInfo().getState() != null) {
                studentCall.setState(dto.getInfo().getState());
            }
            if (dto.getInfo().getCreateTime() != null) {
                studentCall.setCallTime(new Date(dto.getInfo().getCreateTime()));
            }
        }
    }
}
