/*
 * Carries a CRM system rule being saved: the TMK and CC allotment ID lists, three CC follow-up
 * time limits and timestamps, where validate checks only the time limits that are set.
 */
package com.ixtavan.wedo.sal.system.dto;

import com.ixtavan.wedo.common.util.ParamValidateUtils;
import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@EqualsAndHashCode
@ToString
@Data
public class CRMSystemRuleAddDto {

	private Long id;

	private List<Long> tmkAllotList;

	private List<Long> ccAllotList;

	private Integer maxCCFirstFollowTime;

	private Integer maxCCExpireTime;

	private Integer maxCCFollowTime;

	private Date createTime;

	private Date updateTime;
	
	/**
	 * Each limit is checked only when it is non-null, so an omitted value skips validation; a
	 * failing check throws IllegalArgumentException with its message.
	 */
	public void validate(){
		if(null != maxCCFirstFollowTime){
			// The value's decimal text is passed to digitalValidate, and the first follow time
			// must also be at least 10, so 9 fails and 10 passes.
			Preconditions.checkArgument(ParamValidateUtils.digitalValidate(maxCCFirstFollowTime + "") && maxCCFirstFollowTime >= 10, "首次跟进时间必须为非0开头的整数并且大于10分钟");
		}
		if(null != maxCCExpireTime){
			Preconditions.checkArgument(ParamValidateUtils.digitalValidate(maxCCExpireTime + ""), "CC最后跟进时间必须为非0开头的整数");
		}
		if(null != maxCCFollowTime){
			Preconditions.checkArgument(ParamValidateUtils.digitalValidate(maxCCFollowTime + ""), "CC跟进时间必须为非0开头的整数");
		}
	}

}
