package com.ixtavan.wedo.common.enums;

/**
 * How a to-do reminds its owner. NOT puts the notice time on the expire time.
 */
public enum BackLogNotify {
	// 不提醒
	NOT(0),
	// 准时提醒
	ACCURATE(1);

	private int type;

	BackLogNotify(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
