package com.ixtavan.wedo.common.enums;

/**
 * Value of student.clue_type: owned by someone, in the public pool, or marked invalid.
 */
public enum ClueType {
	// 私海
	PRIVATE(1),
	// 公海
	OCEAN(2),
	// 无效
	INVALID(3);

	private int type;

	ClueType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
