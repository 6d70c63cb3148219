package com.ixtavan.wedo.dal.oprecord.dto;

import lombok.Data;

@Data
public class SearchOpRecordReq {
    /**
     * Name or mobile of the operator.
     */
    private String userName;
    /**
     * OpRecordType value; null searches every type.
     */
    private Integer opType;
    /**
     * Epoch millis; the time filter applies only when both bounds are set.
     */
    private Long startTime;
    private Long endTime;
}
