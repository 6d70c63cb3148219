/*
 * Declares the queries on fan records, keyed by open id, authorizer app id and row id: single
 * lookups, a paged text search, counts, maps built from batches of open ids, and per-app-id totals
 * over an optional time window. FansDaoImpl runs them against the org_wechat_fans table, and
 * CommonDao supplies the rest.
 */
package com.ixtavan.wedo.dal.wechat.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.wechat.po.Fans;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface FansDao extends CommonDao<Fans> {

    Fans getByOpenId(String openId);

    List<Fans> search(String authorizerAppId, String searchText, PageDto pageDto);

    Integer count(String authorizerAppId);

    /**
     * The result maps each open id that has a row to that row's id, so open ids with no row are
     * missing from the map.
     */
    Map<String, Integer> checkOpenIdExist(List<String> openid);

    Integer countSubscribe(String authorizerAppId);

    Map<String, Fans> mapKeyOpenIdValueFans(List<String> openId);

    /**
     * 根据appids 查询 粉丝总数 新增数
     *
     * @param appIds    appid 集合
     * @param startTime 查询开始时间
     * @param endTime   查询结束时间
     * @return
     */
    Map<String, Integer> fansTotaByAppIds(List<String> appIds, Date startTime, Date endTime);

    /**
     * 获得某个公众号下有多少关注的粉丝
     * @param appIds
     * @param subscribe
     * @return
     */
    Map<String, Integer> getOrgWechatAuthorizerOfStudentTotal(List<String> appIds, Integer subscribe, Date startTime, Date endTime);

    List<Fans> getFansByParmas(Collection<String> weixinOpenIds, Collection<Long> ids, PageDto pageDto);
}
