/*
 * Carries a set of user ids and a time range as Long values.
 */
package com.ixtavan.wedo.sal.call.dto;

import java.util.Set;

import lombok.Data;

@Data
public class CallListReqDto {
    private Set<Long> userIds;
    private Long startTime;
    private Long endTime;
}
