/*
 * Declares saving and reading of system rules; reading the CRM rule set may throw a checked
 * exception.
 */
package com.ixtavan.wedo.sal.system.service;

import com.ixtavan.wedo.dal.system.po.SystemRule;
import com.ixtavan.wedo.sal.system.dto.CRMSystemRuleAddDto;

public interface SystemRuleService {
	
	void saveOrUpDateCrmRue(CRMSystemRuleAddDto params);
	
	void saveOrUpdateAuditRule();
	
	SystemRule getRule();

	CRMSystemRuleAddDto getCRMSystemRule() throws Exception;

}
