/*
 * Spring repository bean for Storage that implements StorageDao; every operation comes from
 * JdbcTemplateDaoSupport.
 */
package com.ixtavan.wedo.dal.upload.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.upload.dao.StorageDao;
import com.ixtavan.wedo.dal.upload.po.Storage;

import org.springframework.stereotype.Repository;

@Repository
public class StorageDaoImpl extends JdbcTemplateDaoSupport<Storage> implements StorageDao {

}
