/*
 * Implements User lookups by building one SingleSqlBuilder per call. createSqlBuilder, optionally
 * limited to the named properties, receives equality, in-list, like and ordering conditions. The
 * inherited queryList, uniqueResult or queryForObject helpers then run it. Most methods add
 * isDisplay equal to BizConf.TRUE and a status rule from UserStatus: normal only, normal or
 * disabled, or anything but deleted. updateUserSuperVisor and getByNameOrMobile instead run
 * hand-written SQL through the NamedParameterJdbcTemplate with named parameters. No state is kept
 * between calls.
 */
package com.ixtavan.wedo.dal.user.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.sqlbuilder.util.Expressions;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class UserDaoImpl extends JdbcTemplateDaoSupport<User> implements UserDao {

    @Override
    public User queryUserByMobile(String mobile, String... queryProps) {
        // Only the properties named in queryProps are loaded; the match needs the exact mobile and
        // normal status, with no isDisplay condition.
        SingleSqlBuilder<User> builder = createSqlBuilder(queryProps);
        builder.eq("mobile", mobile);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        // Limits the query to one row so uniqueResult gets a single user even when several rows
        // share the mobile.
        builder.setMaxSize(1);
        return uniqueResult(builder);
    }

    @Override
    public User queryNotDelUserByMobile(String mobile, String... queryProps) {
        SingleSqlBuilder<User> builder = createSqlBuilder(queryProps);
        builder.eq("mobile", mobile);
        // Any status other than deleted matches here, so a disabled user is still returned.
        builder.ne("status", UserStatus.DELETED.getStatus());
        builder.eq("isDisplay", BizConf.TRUE);
        builder.setMaxSize(1);
        return uniqueResult(builder);
    }

    @Override
    public User queryUserByMobile(String mobile, Collection<Long> userIds, String... queryProps) {
        SingleSqlBuilder<User> builder = createSqlBuilder(queryProps);
        builder.eq("mobile", mobile);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        if (CollectionUtils.isNotEmpty(userIds)) {
            // userIds lists ids to skip: with userIds {5}, user 5 holding this mobile is passed
            // over and another match is returned; an empty or null set excludes nothing.
            builder.notin("id", userIds);
        }
        builder.eq("isDisplay", BizConf.TRUE);
        builder.setMaxSize(1);
        return uniqueResult(builder);
    }

    @Override
    public User queryNoteDelUserByMobile(String mobile, Collection<Long> userIds, String... queryProps) {
        SingleSqlBuilder<User> builder = createSqlBuilder(queryProps);
        builder.eq("mobile", mobile);
        builder.ne("status", UserStatus.DELETED.getStatus());
        if (CollectionUtils.isNotEmpty(userIds)) {
            builder.notin("id", userIds);
        }
        builder.eq("isDisplay", BizConf.TRUE);
        builder.setMaxSize(1);
        return uniqueResult(builder);
    }

    @Override
    public List<User> queryUserList(Map<String, ?> params, PageDto page) {
        // Each filter below is added only when its key is present in params with a non-null value.
        SingleSqlBuilder<User> builder = createSqlBuilder();
        if (params.get("userIds") != null) {
            // The userIds value must be a Set of Long; any other type fails with
            // ClassCastException at this cast.
            builder.in("id", (Set<Long>)params.get("userIds"));
        }
        if (params.get("name") != null) {
            // name and mobile match anywhere in the column, so "13" matches any mobile containing
            // 13.
            builder.like("name",(String)params.get("name"), MatchMode.ANYWHERE);
        }
        if (params.get("mobile") != null) {
            builder.like("mobile", (String)params.get("mobile"), MatchMode.ANYWHERE);
        }
        if (params.get("status") != null) {
            // An explicit status selects that status alone, even deleted; without one, deleted
            // users are left out.
            builder.eq("status", (Integer)params.get("status"));
        } else {
            builder.ne("status", UserStatus.DELETED.getStatus());
        }
        if (params.get("schoolId") != null) {
            builder.eq("schoolId", (Long)params.get("schoolId"));
        }
        if (params.get("userType") != null) {
            // userType is cast to Long, so the map must hold a Long here, not an Integer.
            builder.eq("userType", (Long)params.get("userType"));
        }
        builder.eq("isDisplay", BizConf.TRUE);
        builder.asc("name", true);
        builder.setPage(page);
        return queryList(builder);
    }

    @Override
    public String queryNameById(long id) {
        // Loads only the name column through the inherited getById; when that returns null, null
        // is returned.
        User user = getById(id, "name");
        if (user != null) {
            return user.getName();
        }
        return null;
    }

    @Override
    public List<User> getUserByName(String name, String... propers) {
        SingleSqlBuilder<User> builder = createSqlBuilder(propers);
        // A blank name adds no name filter, so every visible normal user is returned.
        if (StringUtils.isNoneBlank(name)) {
            builder.like("name", name, MatchMode.ANYWHERE);
        }
        builder.eq("isDisplay", BizConf.TRUE);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        return queryList(builder);
    }

    @Override
    public User getUserById(long id, String... propers) {
        // Returns the visible user with this id in any status except deleted, whereas
        // getNormalUserById below requires normal status.
        SingleSqlBuilder<User> builder = createSqlBuilder(propers);
        builder.eq("id", id);
        builder.eq("isDisplay", BizConf.TRUE);
        builder.ne("status", UserStatus.DELETED.getStatus());
        return uniqueResult(builder);
    }

    @Override
    public User getNormalUserById(long id) {
        SingleSqlBuilder<User> builder = createSqlBuilder();
        builder.eq("id", id);
        builder.eq("isDisplay", BizConf.TRUE);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        return uniqueResult(builder);
    }

    @Override
    public List<User> getUserNormalList() {
        // Unpaged: loads every visible normal user.
        SingleSqlBuilder<User> builder = createSqlBuilder();
        builder.eq("status", UserStatus.NORMAL.getStatus());
        builder.eq("isDisplay", BizConf.TRUE);
        return queryList(builder);
    }

    @Override
    public List<User> getSubordinateList(long userId, PageDto pageDto) {
        SingleSqlBuilder<User> builder = createSqlBuilder();
        // Direct reports only: users whose superVisor equals userId, not their own reports in
        // turn.
        builder.eq("superVisor", userId);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        builder.eq("isDisplay", BizConf.TRUE);
        // A null pageDto leaves the query unpaged.
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        return queryList(builder);
    }

    @Override
    public List<User> getSubordinateListByIds(Collection<Long> coll, PageDto pageDto) {
        // An empty or null collection returns a new empty list without querying.
        if (CollectionUtils.isEmpty(coll)) {
            return Lists.newArrayList();
        }
        SingleSqlBuilder<User> builder = createSqlBuilder();
        builder.in("superVisor", coll);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        builder.eq("isDisplay", BizConf.TRUE);
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        return queryList(builder);
    }

    @Override
    public List<User> getWechatUser(Collection<Long> userIds) {
        SingleSqlBuilder<User> builder = createSqlBuilder();
        builder.in("id", userIds);
        // Keeps users whose weixinOpenId is neither null nor an empty string; no status condition
        // is added, so users in any status can be returned.
        builder.isNotNull("weixinOpenId");
        builder.ne("weixinOpenId", "");
        builder.eq("isDisplay", BizConf.TRUE);
        return queryList(builder);
    }

    @Override
    public List<User> getUsersByIds(Collection<Long> userIds, String... properties) {
        SingleSqlBuilder<User> builder = createSqlBuilder(properties);
        // Visible normal users among userIds, oldest createTime first.
        builder.eq("status", UserStatus.NORMAL.getStatus());
        builder.in("id", userIds);
        builder.asc("createTime");
        builder.eq("isDisplay", BizConf.TRUE);
        return queryList(builder);
    }

    @Override
    public List<User> getUsersByIds(Collection<Long> userIds, String name, String... properties) {
        SingleSqlBuilder<User> builder = createSqlBuilder(properties);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        builder.in("id", userIds);
        // A blank name skips the name filter, giving the same result as the overload above.
        if (StringUtils.isNotBlank(name)) {
            builder.like("name", name, MatchMode.ANYWHERE);
        }
        builder.eq("isDisplay", BizConf.TRUE);
        builder.asc("createTime");
        return queryList(builder);
    }

    @Override
    public List<User> getNoDelUsersByIds(Collection<Long> userIds, String... properties) {
        SingleSqlBuilder<User> builder = createSqlBuilder(properties);
        // Accepts users whose status is normal or disabled.
        builder.in("status", Sets.newHashSet(UserStatus.NORMAL.getStatus(), UserStatus.DISABLED.getStatus()));
        builder.in("id", userIds);
        builder.eq("isDisplay", BizConf.TRUE);
        builder.asc("createTime");
        return queryList(builder);
    }

    @Override
    public User getUserByOpenId(String weixinOpenId) {
        SingleSqlBuilder<User> builder = createSqlBuilder();
        // Visible normal user with this open id; unlike the mobile lookups, no row limit is set.
        builder.eq("weixinOpenId", weixinOpenId);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        builder.eq("isDisplay", BizConf.TRUE);
        return uniqueResult(builder);
    }

    @Override
    public void updateUserSuperVisor(long sourceSuperVisor, long targetSuperVisor) {
        StringBuffer updateSql = new StringBuffer();
        // sourceSuperVisor and targetSuperVisor are bound as named parameters; only the deleted
        // status value is concatenated into the SQL text.
        Map<String, Long> params = Maps.newHashMap();
        params.put("sourceSuperVisor", sourceSuperVisor);
        params.put("targetSuperVisor", targetSuperVisor);
        // Reassigns every non-deleted user under sourceSuperVisor, with no isDisplay condition;
        // e.g. source 3 and target 9 move all of 3's non-deleted reports to 9.
        updateSql.append("update user set superVisor=:targetSuperVisor where superVisor=:sourceSuperVisor and status <>"
                         + UserStatus.DELETED.getStatus());
        getNamedJdbcTemplate().update(updateSql.toString(), params);
    }

    @Override
    public int getMemberCount(long userId) {
        SingleSqlBuilder<User> builder = createSqlBuilder();
        builder.eq("superVisor", userId);
        builder.ne("status", UserStatus.DELETED.getStatus());
        builder.eq("isDisplay", BizConf.TRUE);
        // builder.count("id") turns the builder into a count over the non-deleted visible reports
        // of userId; a null result is read as 0.
        Integer count = queryForObject(builder.count("id"), Integer.class);
        return null == count ? 0 : count;
    }

    @Override
    public List<User> getByNameOrMobile(String param) {
        // Hand-written SQL using the column name is_display; the single :param is bound to both
        // the mobile and the name like clause.
        String sql = "select * from user where (mobile like :param or name like :param) and is_display=1";
        Map<String, Object> params = Maps.newHashMap();
        // The term is wrapped for a contains match, e.g. "Li" becomes "%Li%".
        params.put("param", "%" + param + "%");
        NamedParameterJdbcTemplate template = getNamedJdbcTemplate();
        // The mapper fills only id, name and status; every other User field stays at its default.
        List<User> users = template.query(sql, params, new RowMapper<User>() {
            @Override
            public User mapRow(ResultSet rs, int arg1) throws SQLException {
                User user = new User();
                user.setId(rs.getLong("id"));
                user.setName(rs.getString("name"));
                user.setStatus(rs.getInt("status"));
                return user;
            }
        });
        return users;
    }

    @Override
    public User getPreciseUserByName(String name, String... properties) {
        SingleSqlBuilder<User> builder = createSqlBuilder(properties);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        // Exact name match among visible normal users; uniqueResult is given no row limit here.
        builder.eq("name", name);
        builder.eq("isDisplay", BizConf.TRUE);
        return uniqueResult(builder);
    }

    @Override
    public List<User> searchUserByParams(String query, Collection<Long> userIds, Collection<Integer> status,
                                         PageDto pageDto) {
        SingleSqlBuilder<User> builder = createSqlBuilder();
        // Empty or null userIds leaves the id filter off, searching all users.
        if (CollectionUtils.isNotEmpty(userIds)) {
            builder.in("id", userIds);
        }
        if (StringUtils.isNotBlank(query)) {
            // One OR group: the query text may appear anywhere in name or anywhere in mobile.
            builder.or(Expressions.like("name", query, MatchMode.ANYWHERE),
                       Expressions.like("mobile", query, MatchMode.ANYWHERE));
        }
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        // status goes straight into an in-list, without the empty check the overload below makes.
        builder.in("status", status);
        builder.eq("isDisplay", BizConf.TRUE);
        // Newest createTime first.
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public List<User> searchUserByParams(Collection<Long> userIds, Collection<Integer> status, PageDto pageDto) {
        SingleSqlBuilder<User> builder = createSqlBuilder();
        if (CollectionUtils.isNotEmpty(userIds)) {
            builder.in("id", userIds);
        }
        // An empty or null status set falls back to normal users only.
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        } else {
            builder.eq("status", UserStatus.NORMAL.getStatus());
        }
        if (pageDto != null) {
            builder.setPage(pageDto);
        }
        builder.eq("isDisplay", BizConf.TRUE);
        return queryList(builder);
    }

    @Override
    public User getUserByMobile(String mobile) {
        SingleSqlBuilder<User> builder = createSqlBuilder();
        // Exact mobile and normal status only, with no isDisplay condition and no row limit.
        builder.eq("mobile", mobile);
        builder.eq("status", UserStatus.NORMAL.getStatus());
        return uniqueResult(builder);
    }

	@Override
	public List<User> teacherFuzzyQuery(Collection<Long> teacherIds, String query, PageDto pageDto) {
		List<User> users = Lists.newArrayList();
		// Empty or null teacherIds returns the empty list made above without a query.
		if (CollectionUtils.isNotEmpty(teacherIds)) {
			SingleSqlBuilder<User> builder = createSqlBuilder();
			builder.in("id", teacherIds);
			builder.eq("status", UserStatus.NORMAL.getStatus());
			if (StringUtils.isNotBlank(query)) {
				// Same OR group as searchUserByParams: the text may appear in name or in mobile.
				builder.or(Expressions.like("name", query, MatchMode.ANYWHERE),
						Expressions.like("mobile", query, MatchMode.ANYWHERE));
			}
			if (pageDto != null) {
				builder.setPage(pageDto);
			}
			builder.eq("isDisplay", BizConf.TRUE);
			users = queryList(builder);
		}
		return users;
	}

	@Override
    public List<User> getBindWechatTeacherByIds(Collection<Long> teacherIds, String... properties) {
		SingleSqlBuilder<User> builder = createSqlBuilder(properties);
    	// Normal users among teacherIds with a non-null weixinOpenId; unlike getWechatUser, empty
    	// strings are not excluded, and no isDisplay condition is added.
    	builder.in("id", teacherIds);
    	builder.eq("status", UserStatus.NORMAL.getStatus());
    	builder.isNotNull("weixinOpenId");
		return queryList(builder);
	}

}
