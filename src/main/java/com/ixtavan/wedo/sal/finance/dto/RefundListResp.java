/*
 * Holds one refund row for a list response, with accessors, equals, hashCode and toString
 * generated by Lombok's @Data. Several raw fields sit beside a String field ending in Str, and
 * nothing here fills one from the other, so callers set both.
 */
package com.ixtavan.wedo.sal.finance.dto;

import lombok.Data;

@Data
public class RefundListResp {

	private Long id;

	private Long createTime;

	private String createTimeStr;

	private Long studentId;

	private String studentName;

	/**
	 * A primitive int, so an unset value reads as 0 rather than null, as with status, courseType
	 * and discountType.
	 */
	private int payType;

	private String payTypeStr;

	private String mobile;

	private Long courseId;

	private String courseName;

	private String studySchool;

	private Long schoolId;

	private String schoolName;

	private String creatorName;

	private String tmk;

	private String adviser;

	private String assistant;
	
	private String channelTypeStr;
	
	private String sourceDetail;
	
	private String agent;
	
	private int status;

	private String statusStr;
	
	private Long refundTime;
	
	private String refundTimeStr;

	private Long enrollTime;

	private String enrollTimeStr;
	
	private Long enrollId;
	
	private Double refundMoney;
	
	private int courseType;
	
	private String courseTypeStr;
	
	private Double coursePrice;
	
	private Double discountMoney;
	
	private Double realPrice;
	
	private int discountType;
	
	private String discountTypeStr;

}
