/*
 * Carries a call-status payload with Lombok-generated accessors, plus a static merge that copies
 * its set values onto an existing StudentCall record. Null numbers and null or empty strings leave
 * the record's current values alone, so a partial payload overwrites only the fields it carries.
 */
package com.ixtavan.wedo.sal.call.dto;

import com.ixtavan.wedo.dal.call.po.StudentCall;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CallBackReqDto {
    private String callSid;
    private String orderId;
    private Integer state;
    private Long talkDuration;
    private String audioUrl;
    private Integer isRL;
    private Long createTime;
    private Long alertintDuration;
    private Integer byeType;
    public static void toStudentCall(CallBackReqDto dto, StudentCall studentCall) {
        if (dto.getAlertintDuration() != null) {
            studentCall.setAlertingDuration(dto.getAlertintDuration());
        }
        // isNotEmpty still copies a whitespace-only URL, whereas CallDetailRespDto checks with
        // isNotBlank.
        if (StringUtils.isNotEmpty(dto.getAudioUrl())) {
            studentCall.setAudioUrl(dto.getAudioUrl());
        }
        if (dto.getIsRL() != null) {
            studentCall.setIsRL(dto.getIsRL());
        }
        if (dto.getByeType() != null) {
            studentCall.setByeType(dto.getByeType());
        }
        // createTime is read as epoch milliseconds by the Date constructor, so 1000 becomes one
        // second past the epoch.
        if (dto.getCreateTime() != null) {
            studentCall.setCallTime(new Date(dto.getCreateTime()));
        }
        if (StringUtils.isNotEmpty(dto.getOrderId())) {
            studentCall.setOrderId(dto.getOrderId());
        }
        if (dto.getState() != null) {
            studentCall.setState(dto.getState());
        }
        if (dto.getTalkDuration() != null) {
            studentCall.setTalkDuration(dto.getTalkDuration());
        }
    }

}
