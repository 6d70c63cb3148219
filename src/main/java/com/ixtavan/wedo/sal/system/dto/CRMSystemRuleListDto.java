/*
 * Holds a CRM system rule for listing, with the allotment lists as id-and-name pairs rather than
 * the bare ID lists of CRMSystemRuleAddDto, plus the same three limits.
 */
package com.ixtavan.wedo.sal.system.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Collection;

@EqualsAndHashCode
@ToString
@Data
public class CRMSystemRuleListDto {

	private Long id;

	private Collection<IdAndNameDto> tmkAllotList;

	private Collection<IdAndNameDto> ccAllotList;

	private Integer maxCCFirstFollowTime;

	private Integer maxCCExpireTime;

	private Integer maxCCFollowTime;

}
