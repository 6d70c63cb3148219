package com.ixtavan.wedo.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * How a new clue is handed out: automatically to the next adviser, or into the public pool.
 */
public enum AllocationType {
	// 自动分配
	AUTO(1),
	// 手动分配
	MANUAL(2);

	private int type;

	private static Map<Integer, AllocationType> cache = Maps.newHashMap();

	static {
		for (AllocationType item : AllocationType.values()) {
			cache.put(item.type, item);
		}
	}

	AllocationType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns null for a type that no constant has.
	 */
	public static AllocationType get(int type) {
		return cache.get(type);
	}
}
