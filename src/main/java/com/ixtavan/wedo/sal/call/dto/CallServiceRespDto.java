/*
 * Wraps a single callSid with Lombok-generated accessors.
 */
package com.ixtavan.wedo.sal.call.dto;

import lombok.Data;

@Data
public class CallServiceRespDto {
    private String callSid;
}
