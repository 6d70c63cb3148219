package com.ixtavan.wedo.common.model;

import lombok.Data;

/**
 * A web service's JSON answer: {"code":0,"msg":..,"data":..}, code 0 meaning success.
 */
@Data
public class RestfulResult<T> {
    private int code;
    private String msg;
    private T data;
}
