package com.ixtavan.wedo.common.constant;

public class TianXiaoConstant {
	/**
	 * Seconds a front-end login stays in the cache after its last request: 30 minutes.
	 */
	public static final long FRONT_SESSION_TIMEOUT = 30 * 60;
}
