/*
 * DAO for LessonConsumRecord rows that declares no methods beyond CommonDao's.
 */
package com.ixtavan.wedo.dal.schedule.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.schedule.po.LessonConsumRecord;

public interface LessonConsumRecordDao extends CommonDao<LessonConsumRecord> {

}
