package com.ixtavan.wedo.dal.wechat.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.wechat.po.AuthorizationInfo;

/**
 * Data access for official-account authorization records, which are looked up or deleted either by
 * organization id or by authorizer appId.
 */
public interface AuthorizationInfoDao extends CommonDao<AuthorizationInfo> {

    /**
     * 根据机构id删除授权记录
     * @param orgId
     */
    void deleteByOrgId(Integer orgId);

    /**
     * 根据公众号appId删除授权记录
     * @param appId
     */
    void deleteByAuthorizerAppId(String appId);

    /**
     * 根据机构id查询授权记录
     * @param orgId
     * @return
     */
    AuthorizationInfo getByOrgId(Integer orgId);

    /**
     * 根据公众号appId查询授权记录
     * @param appId
     * @return
     */
    AuthorizationInfo getByAuthorizerAppId(String appId);
}
