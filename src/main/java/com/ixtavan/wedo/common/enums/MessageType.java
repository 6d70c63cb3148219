package com.ixtavan.wedo.common.enums;

/**
 * Kind of an in-site message. The constant's name() is what message_info.type stores.
 */
public enum MessageType {
	user("用户消息"),
	notify("系统通知");

	private String typeName;

	MessageType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}
}
