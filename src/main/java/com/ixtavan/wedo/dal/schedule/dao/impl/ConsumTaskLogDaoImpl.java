/*
 * Spring repository bean for ConsumTaskLog with no members of its own, so every operation is
 * inherited from JdbcTemplateDaoSupport.
 */
package com.ixtavan.wedo.dal.schedule.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.schedule.dao.ConsumTaskLogDao;
import com.ixtavan.wedo.dal.schedule.po.ConsumTaskLog;

import org.springframework.stereotype.Repository;

@Repository
public class ConsumTaskLogDaoImpl extends JdbcTemplateDaoSupport<ConsumTaskLog> implements ConsumTaskLogDao {

}
