/*
 * Data access contract for UploadRecord, with no methods beyond CommonDao.
 */
package com.ixtavan.wedo.dal.upload.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.upload.po.UploadRecord;

public interface UploadRecordDao extends CommonDao<UploadRecord> {

}
