package com.ixtavan.wedo.common.errorcode;

/**
 * The subsystem an error code belongs to.
 */
public enum Subsystem {
	UNKNOW, WEDO
}
