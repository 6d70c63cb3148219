/*
 * Declares retrieval of the SystemRule record through one lookup that takes no arguments.
 */
package com.ixtavan.wedo.dal.system.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.system.po.SystemRule;

public interface SystemRuleDao extends CommonDao<SystemRule> {

    public SystemRule getSystemRule();
}
