/*
 * Holds one operation record as searched: who did it, its type with label, and its content.
 */
package com.ixtavan.wedo.sal.oprecord.dto;

import lombok.Data;

@Data
public class SearchOpRecordResp {
	private Long id;
	private Long userId;
	private String userName;
	private int opType;
	private String opTypeStr;
	private String content;
	/**
	 * Epoch millis.
	 */
	private Long createTime;
}
