package com.ixtavan.wedo.common.enums;

/**
 * Whether a student has sent feedback: 未反馈 or 已反馈.
 */
public enum FeedbackStatus {
	UNDO(0, "未反馈"),
	DONE(1, "已反馈");

	private int status;
	private String name;

	FeedbackStatus(int status, String name) {
		this.status = status;
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}
}
