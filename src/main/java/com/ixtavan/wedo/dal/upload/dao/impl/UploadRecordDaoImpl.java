/*
 * Spring repository bean implementing UploadRecordDao; it declares no members, so all behaviour is
 * inherited from JdbcTemplateDaoSupport.
 */
package com.ixtavan.wedo.dal.upload.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.upload.dao.UploadRecordDao;
import com.ixtavan.wedo.dal.upload.po.UploadRecord;

import org.springframework.stereotype.Repository;

@Repository
public class UploadRecordDaoImpl extends JdbcTemplateDaoSupport<UploadRecord> implements UploadRecordDao {

}
