/*
 * Loads the most recently created system rule. A query from the inherited builder is sorted by
 * createTime descending, limited to one row, and that row is returned.
 */
package com.ixtavan.wedo.dal.system.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.system.dao.SystemRuleDao;
import com.ixtavan.wedo.dal.system.po.SystemRule;

import org.springframework.stereotype.Repository;

@Repository
public class SystemRuleDaoImpl extends JdbcTemplateDaoSupport<SystemRule> implements SystemRuleDao {

    @Override
    public SystemRule getSystemRule() {
        SingleSqlBuilder<SystemRule> singleSqlBuilder = createSqlBuilder();
        // Descending order puts the newest rule first, so the one-row limit below keeps that rule.
        singleSqlBuilder.desc("createTime");
        singleSqlBuilder.setMaxSize(1);
        return uniqueResult(singleSqlBuilder);
    }
}
