/*
 * Carries the error code and an optional message, and when the message is null getMessage falls
 * back to the code's own message. The three-argument form also records the underlying cause.
 */
package com.ixtavan.wedo.common.exception;

import com.ixtavan.wedo.common.errorcode.UniverseErrorCode;

/**
 * Thrown when a business rule refuses a request.
 */
public class BusinessException extends CustomException {

	private static final long serialVersionUID = 2311864432540452361L;

	public BusinessException(UniverseErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public BusinessException(UniverseErrorCode errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public BusinessException(UniverseErrorCode errorCode, String message, Throwable cause) {
		this(errorCode, message);
		initCause(cause);
	}
}
