package com.ixtavan.wedo.common.enums;

/**
 * Which public-pool list an ocean clue is in: open for claiming, or waiting to be allocated.
 */
public enum OceanClueType {
	// 可领取
	CLAIM(1),
	// 可分配
	ALLOCATING(2);

	private int type;

	OceanClueType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
