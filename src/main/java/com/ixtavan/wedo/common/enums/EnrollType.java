/*
 * Whether an enrolment is a new sign-up (1) or a renewal (2).
 */
package com.ixtavan.wedo.common.enums;

public enum EnrollType {
	// 新报
	NEW(1),
	// 续报
	RENEW(2);

	private int type;

	EnrollType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
