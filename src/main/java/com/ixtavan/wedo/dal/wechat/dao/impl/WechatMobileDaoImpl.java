/*
 * Queries org_wechat_mobile rows through the inherited SingleSqlBuilder, adding an equality filter
 * only for each argument that is present. It also runs one hand-written grouped count of student
 * links per user on the named-parameter JdbcTemplate.
 */
package com.ixtavan.wedo.dal.wechat.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.dal.wechat.dao.WechatMobileDao;
import com.ixtavan.wedo.dal.wechat.po.WechatMobile;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

@Repository
public class WechatMobileDaoImpl extends JdbcTemplateDaoSupport<WechatMobile> implements WechatMobileDao {

    /**
     * A blank mobile, a null or non-positive userId and a null userRole each drop their filter, so
     * with all three absent no filter is applied.
     */
    @Override
    public List<WechatMobile> getWechatMobiles(String mobile, Long userId, Integer userRole) {
        SingleSqlBuilder<WechatMobile> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(mobile)) {
            builder.eq("mobile", mobile);
        }
        if (userId != null && userId > 0) {
            builder.eq("userId", userId);
        }
        if (userRole != null) {
            builder.eq("userRole", userRole);
        }
        return queryList(builder);
    }

    @Override
    public Map<Long, Integer> getStudentWechatCountMap(Collection<Long> userIds) {
        // A null or empty collection returns an immutable empty map without querying, which also
        // keeps an empty IN list out of the SQL.
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyMap();
        }
        // Counts link rows per user for the student role only. Users with no rows are missing from
        // the map rather than mapped to 0: for userIds {1, 2}, where user 1 has three rows, the
        // result is {1=3}.
        String sql = "select user_id as userId, count(id) as cnt from org_wechat_mobile  " +
                " where user_id in(:userIds) and user_role =:userRole group by userId";
        final Map<Long, Integer> resultMap = Maps.newHashMap();
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("userIds", userIds);
        paramMap.put("userRole", UserRole.STUDENT.getRole());
        // The handler is called once for each grouped row and fills resultMap, which is returned
        // after query finishes.
        getNamedJdbcTemplate().query(sql, paramMap, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                resultMap.put(rs.getLong("userId"), rs.getInt("cnt"));
            }
        });
        return resultMap;
    }

    @Override
    public List<WechatMobile> getWechatMobilesByOpenId(String openId, Integer userRole) {
        // A null or blank openId fails fast with an IllegalArgumentException carrying 'openid is
        // empty', before any query is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(openId), "openid is empty");
        SingleSqlBuilder<WechatMobile> builder = createSqlBuilder();
        builder.eq("weixinOpenId", openId);
        if (userRole != null) {
            builder.eq("userRole", userRole);
        }
        return queryList(builder);
    }
}
