/*
 * Whether an enrolment is in force (0) or voided (1).
 */
package com.ixtavan.wedo.common.enums;

public enum EnrollStatus {
	// 正常
	NORMAL(0),
	// 已废弃
	INVALID(1);

	private int status;

	EnrollStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
