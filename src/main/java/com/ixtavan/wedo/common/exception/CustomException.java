package com.ixtavan.wedo.common.exception;

import com.ixtavan.wedo.common.errorcode.UniverseErrorCode;

/**
 * Unchecked exception that carries an error code; subclasses fill errorCode and message.
 */
public class CustomException extends RuntimeException {

	private static final long serialVersionUID = -3517622426387165376L;

	protected UniverseErrorCode errorCode;

	protected String message;

	/**
	 * The message given, or else the error code's own message.
	 */
	@Override
	public String getMessage() {
		if (message == null && errorCode != null) {
			return errorCode.getMessage();
		}
		return message;
	}
}
