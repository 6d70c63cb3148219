/*
 * Declares data access for WeChat notice records using only inherited common operations.
 */
package com.ixtavan.wedo.dal.message.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.message.po.WechatNoticeInfo;

public interface WechatNoticeInfoDao extends CommonDao<WechatNoticeInfo> {
}
