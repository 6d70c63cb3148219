package com.ixtavan.wedo.common.enums;

/**
 * Value of student.student_status. NORMARL is 0, the value a row has before any status is set.
 */
public enum StudentStatus {
	// 正常
	NORMARL(0),
	// 停课
	FROZEN(1),
	// 结课
	FINISHED(2);

	private int status;

	StudentStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
