/*
 * Holds the result of a call: an id, a numeric state and a message.
 */
package com.ixtavan.wedo.sal.call.dto;

import lombok.Data;

@Data
public class CallRespDto {
    private Long id;
    private Integer state;
    private String message;
}
