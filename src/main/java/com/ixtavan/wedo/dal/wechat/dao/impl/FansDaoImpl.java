/*
 * Reads fan rows from business_school.org_wechat_fans in two ways. Simple lookups and counts use
 * the inherited SingleSqlBuilder helpers: createSqlBuilder, uniqueResult, queryForObject and
 * queryList. Searches, open-id batches and per-app-id totals are SQL written by hand and run on
 * the named-parameter JdbcTemplate. The hand-written queries fill a result that lives outside the
 * callback, either through a RowMapper that adds to it and returns a throwaway 1, or through a
 * ResultSetExtractor that walks the ResultSet itself. No state is kept between calls; each method
 * builds its own query and parameter map.
 */
package com.ixtavan.wedo.dal.wechat.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.util.GenericsUtils;
import com.ixtavan.wedo.dal.wechat.dao.FansDao;
import com.ixtavan.wedo.dal.wechat.po.Fans;
import com.beust.jcommander.internal.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class FansDaoImpl extends JdbcTemplateDaoSupport<Fans> implements FansDao {

    /**
     * Hands Fans.class to the base support. The builder calls below name Fans properties such as
     * openId, authorizerAppId and subscribeTime, not columns.
     */
    public FansDaoImpl() {
        super(Fans.class);
    }

    /**
     * Adds one equality filter on openId and returns the single match through uniqueResult.
     */
    @Override
    public Fans getByOpenId(String openId) {
        SingleSqlBuilder<Fans> builder = createSqlBuilder();
        builder.eq("openId", openId);
        return uniqueResult(builder);
    }

    /**
     * Lists the fans of one authorizer app id, the most recent contact first and then the most
     * recent subscription, with an optional text filter and paging. Each row is mapped by hand
     * into a Fans and appended to list, which the method returns.
     */
    @Override
    public List<Fans> search(String authorizerAppId, String searchText, PageDto pageDto) {
        final List<Fans> list = new ArrayList<Fans>();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM business_school.org_wechat_fans WHERE authorizer_app_id=:authorizerAppId ");
        if (StringUtils.isNotBlank(searchText)) {
            // Matches against remark when remark is not empty, and against nick otherwise. For
            // example, with remark 'Li' and nick 'abc', a search for 'abc' finds nothing. Under
            // MySQL a NULL remark makes the test NULL, so the match falls back to nick.
            builder.append(" AND IF(remark!='',remark,nick) LIKE :searchText");
        }
        builder.append(" ORDER BY last_communication_time DESC, subscribe_time DESC");
        if (pageDto != null) {
            // MySQL LIMIT takes offset then count, so start 20 and size 10 return the 21st to 30th
            // rows of the ordered result.
            builder.append(" LIMIT :start,:size");
        }
        NamedParameterJdbcTemplate template = getNamedJdbcTemplate();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("authorizerAppId", authorizerAppId);
        // The value becomes a contains-match, so 'abc' is bound as '%abc%'. It is bound even when
        // searchText is blank, but the query then has no :searchText and the extra parameter goes
        // unused.
        params.put("searchText", "%" + searchText + "%");
        if (pageDto != null) {
            // The offset comes from pageDto.firstNum() and the row count from getPageSize(), under
            // the names used in the LIMIT clause.
            params.put("start", pageDto.firstNum());
            params.put("size", pageDto.getPageSize());
        }
        // The RowMapper is used only for what it adds to list; the list of 1s that query returns
        // is thrown away.
        template.query(builder.toString(), params, new RowMapper<Integer>() {

            // Reused holder: a new Fans is created for each row before it is filled, so each entry
            // in list is a separate object.
            Fans fans;

            @Override
            public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
                fans = new Fans();
                fans.setAuthorizerAppId(rs.getString("authorizer_app_id"));
                fans.setCity(rs.getString("city"));
                fans.setCountry(rs.getString("country"));
                fans.setCreateTime(rs.getTimestamp("create_time"));
                fans.setGroupId(rs.getInt("groug_id"));
                fans.setHeadImgUrl(rs.getString("head_img_url"));
                fans.setId(rs.getInt("id"));
                fans.setIsDel(rs.getInt("is_del"));
                fans.setLanguage(rs.getString("language"));
                fans.setLastCommunicationTime(rs.getTimestamp("last_communication_time"));
                fans.setNick(rs.getString("nick"));
                fans.setOpenId(rs.getString("open_id"));
                fans.setProvince(rs.getString("province"));
                fans.setRemark(rs.getString("remark"));
                fans.setSex(rs.getInt("sex"));
                fans.setSubscribe(rs.getInt("subscribe"));
                fans.setSubscribeTime(rs.getTimestamp("subscribe_time"));
                fans.setUpdateTime(rs.getTimestamp("update_time"));
                list.add(fans);
                return 1;
            }
        });
        return list;
    }

    /**
     * Counts ids for the app id with no subscribe filter; countSubscribe is the same query with
     * subscribe = 1 added.
     */
    @Override
    public Integer count(String authorizerAppId) {
        SingleSqlBuilder<Fans> builder = createSqlBuilder();
        builder.eq("authorizerAppId", authorizerAppId);
        builder.count("id");
        return queryForObject(builder, Integer.class);
    }

    /**
     * Open ids with no row are simply missing from the result, so callers test with containsKey
     * rather than expecting an entry for every input. If several rows share an open id, the last
     * one read wins.
     */
    @Override
    public Map<String, Integer> checkOpenIdExist(List<String> openIds) {
        final Map<String, Integer> map = new HashMap<String, Integer>();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT id,open_id FROM business_school.org_wechat_fans WHERE open_id IN(:openIds)");
        NamedParameterJdbcTemplate template = getNamedJdbcTemplate();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("openIds", openIds);
        template.query(builder.toString(), params, new RowMapper<Integer>() {
            @Override
            public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
                map.put(rs.getString("open_id"), rs.getInt("id"));
                return 1;
            }
        });
        return map;
    }

    /**
     * Counts only the rows of the app id whose subscribe flag is 1.
     */
    @Override
    public Integer countSubscribe(String authorizerAppId) {
        SingleSqlBuilder<Fans> builder = createSqlBuilder();
        builder.eq("authorizerAppId", authorizerAppId);
        builder.eq("subscribe", 1);
        builder.count("id");
        return queryForObject(builder, Integer.class);
    }

    /**
     * Loads full Fans rows for a batch of open ids, keyed by open id, with the same column mapping
     * as search. Open ids with no row are missing, and a repeated open id keeps the last row read.
     */
    @Override
    public Map<String, Fans> mapKeyOpenIdValueFans(List<String> openIds) {
        final Map<String, Fans> map = new HashMap<String, Fans>();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM business_school.org_wechat_fans WHERE open_id IN(:openIds)");
        NamedParameterJdbcTemplate template = getNamedJdbcTemplate();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("openIds", openIds);
        template.query(builder.toString(), params, new RowMapper<Integer>() {

            Fans fans;

            @Override
            public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
                fans = new Fans();
                fans.setAuthorizerAppId(rs.getString("authorizer_app_id"));
                fans.setCity(rs.getString("city"));
                fans.setCountry(rs.getString("country"));
                fans.setCreateTime(rs.getTimestamp("create_time"));
                fans.setGroupId(rs.getInt("groug_id"));
                fans.setHeadImgUrl(rs.getString("head_img_url"));
                fans.setId(rs.getInt("id"));
                fans.setIsDel(rs.getInt("is_del"));
                fans.setLanguage(rs.getString("language"));
                fans.setLastCommunicationTime(rs.getTimestamp("last_communication_time"));
                fans.setNick(rs.getString("nick"));
                fans.setOpenId(rs.getString("open_id"));
                fans.setProvince(rs.getString("province"));
                fans.setRemark(rs.getString("remark"));
                fans.setSex(rs.getInt("sex"));
                fans.setSubscribe(rs.getInt("subscribe"));
                fans.setSubscribeTime(rs.getTimestamp("subscribe_time"));
                fans.setUpdateTime(rs.getTimestamp("update_time"));
                map.put(fans.getOpenId(), fans);
                return 1;
            }
        });

        return map;
    }

    /**
     * Counts fan rows for each authorizer app id, optionally only those whose create_time falls in
     * the window; BETWEEN includes both ends. App ids with no matching row are left out of the
     * map: if A has 5 rows in range and B has none, the result is {A=5}.
     */
    @Override
    public Map<String, Integer> fansTotaByAppIds(List<String> appIds, Date startDate, Date endDate) {
        Map<String, Object> param = Maps.newHashMap();
        param.put("appIds", appIds);

        String sql = "select authorizer_app_id, count(id) count from business_school.org_wechat_fans where authorizer_app_id in (:appIds)";

        // The window applies only when both dates pass GenericsUtils.notNullAndEmpty; if either
        // date is missing, the count covers all time.
        if (GenericsUtils.notNullAndEmpty(startDate) && GenericsUtils.notNullAndEmpty(endDate)) {
            sql+= " and create_time between :startDate and :endDate";
            param.put("startDate", startDate);
            param.put("endDate", endDate);
        }

        sql+= " group by authorizer_app_id";

        // Unlike the RowMapper methods above, the extractor walks the whole ResultSet and builds
        // the map inside the callback. The key "count" is the alias from the select list.
        return getNamedJdbcTemplate().query(sql, param, new ResultSetExtractor<Map<String, Integer>>() {
            @Override
            public Map<String, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                Map<String, Integer> map = Maps.newHashMap();
                while (rs.next()) {
                    String appId = rs.getString("authorizer_app_id");
                    Integer count = rs.getInt("count");
                    map.put(appId, count);
                }
                return map;
            }
        });
    }

    /**
     * Uses the same per-app-id grouping as fansTotaByAppIds, but keeps only rows with the given
     * subscribe value and windows on subscribe_time instead of create_time. It therefore counts
     * fans who subscribed within the period, not rows created within it.
     */
    @Override
    public Map<String, Integer> getOrgWechatAuthorizerOfStudentTotal(final List<String> appIds, final Integer subscribe, final Date startDate, final Date endDate) {
        Map<String, Object> param = Maps.newHashMap();
        param.put("appIds", appIds);
        param.put("subscribe", subscribe);
        String sql = "select authorizer_app_id, count(id) count from business_school.org_wechat_fans where authorizer_app_id in (:appIds) and " +
                "subscribe = :subscribe ";

        if (GenericsUtils.notNullAndEmpty(startDate) && GenericsUtils.notNullAndEmpty(endDate)) {
            sql+= " and subscribe_time between :startDate and :endDate";
            param.put("startDate", startDate);
            param.put("endDate", endDate);
        }

        sql+= " group by authorizer_app_id";

        return getNamedJdbcTemplate().query(sql, param, new ResultSetExtractor<Map<String, Integer>>() {
            @Override
            public Map<String, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                Map<String, Integer> map = Maps.newHashMap();
                while (rs.next()) {
                    String appId = rs.getString("authorizer_app_id");
                    Integer count = rs.getInt("count");
                    map.put(appId, count);
                }
                return map;
            }
        });
    }

    /**
     * Pages fans by any mix of row ids and open ids, the most recent subscription first. A null or
     * empty collection adds no condition for its field, so with both empty only the paging limits
     * the result. When both are given, both conditions are added.
     */
    @Override
    public List<Fans> getFansByParmas(Collection<String> weixinOpenIds, Collection<Long> ids, PageDto pageDto) {
        SingleSqlBuilder<Fans> builder = createSqlBuilder();
        if (CollectionUtils.isNotEmpty(ids)) {
            builder.in("id", ids);
        }

        if (CollectionUtils.isNotEmpty(weixinOpenIds)) {
            builder.in("openId", weixinOpenIds);
        }

        // Without a pageDto no page is set, so every matching row is returned.
        if (null != pageDto) {
            builder.setPage(pageDto);
        }
        builder.desc("subscribeTime");
        return queryList(builder);
    }
}
