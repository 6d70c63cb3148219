/*
 * Spring repository bean for LessonConsumRecord; it declares no members, so every operation comes
 * from JdbcTemplateDaoSupport typed to that entity.
 */
package com.ixtavan.wedo.dal.schedule.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.schedule.dao.LessonConsumRecordDao;
import com.ixtavan.wedo.dal.schedule.po.LessonConsumRecord;

import org.springframework.stereotype.Repository;

@Repository
public class LessonConsumRecordDaoImpl extends JdbcTemplateDaoSupport<LessonConsumRecord> implements LessonConsumRecordDao {

}
