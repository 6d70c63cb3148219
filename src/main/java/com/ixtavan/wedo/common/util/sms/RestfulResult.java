package com.ixtavan.wedo.common.util.sms;

/**
 * The answer of the web service and the SMS gateway; same shape as the model's RestfulResult.
 */
public class RestfulResult<T> extends com.ixtavan.wedo.common.model.RestfulResult<T> {
}
