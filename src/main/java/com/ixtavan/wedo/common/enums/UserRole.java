package com.ixtavan.wedo.common.enums;

/**
 * Role of a WeChat or message user: student, parent, teacher or other staff.
 */
public enum UserRole {
	// 学生
	STUDENT(1),
	// 家长
	PARENT(2),
	// 老师
	TEACHER(3),
	// 员工
	STAFF(4);

	private int role;

	UserRole(int role) {
		this.role = role;
	}

	public int getRole() {
		return role;
	}
}
