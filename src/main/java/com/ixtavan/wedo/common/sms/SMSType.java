package com.ixtavan.wedo.common.sms;

/**
 * Kind of a text message handed to the SMS gateway.
 */
public enum SMSType {
	// 通知短信
	SMS_NOTICE(1);

	private int value;

	SMSType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
