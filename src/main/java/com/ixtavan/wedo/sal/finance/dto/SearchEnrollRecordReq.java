package com.ixtavan.wedo.sal.finance.dto;

import java.util.Collection;

import lombok.Data;

/**
 * The filters of the enrolment and refund searches; a null filter is not applied. Times are epoch
 * milliseconds.
 */
@Data
public class SearchEnrollRecordReq {
    private String query;
    private Long schoolId;
    private Integer channelType;
    private Long marketId;
    private Long adviserId;
    private Long courseId;
    private Integer payType;
    private Integer status;
    private Long startTime;
    private Long endTime;
    private Collection<Long> studentIds;
}
