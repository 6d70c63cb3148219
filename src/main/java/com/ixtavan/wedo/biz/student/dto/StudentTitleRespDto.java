/*
 * Holds a student's summary data; Lombok @Data generates getters, setters, equals, hashCode and
 * toString over every field.
 */
package com.ixtavan.wedo.biz.student.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class StudentTitleRespDto {
	private Long id;
	private String name;
	private String mobile;
	/**
	 * Each int code here has a paired String field for its label; unset primitives read as 0.
	 */
	private int gender;
	private String genderStr;
	private long schoolId;
	private String schoolName;
	private int browseType;
	private String browseTypeStr;
	private long assistantId;
	private String assistantName;
	private int bindWechat;
	private String bindWechatStr;
	private int parentBindWechat;
	private String parentBindWechatStr;
	private String courseNames;
	/**
	 * These Double totals stay null when unset, unlike the primitive fields.
	 */
	private Double totalPrice;
	private Double totalConsumerPrice;
	private String oneCourseAccount;
	private int dataStatus;
	private String dataStatusStr;
	private int status;
}
