/*
 * Declares User lookups and updates on top of the generic CommonDao contract. It covers
 * single-user fetches by mobile, id, name or open id, and list searches by id sets, name text,
 * status and supervisor. It also declares a supervisor reassignment and a member count. Overloads
 * taking String varargs let callers name which properties to load.
 */
package com.ixtavan.wedo.dal.user.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.user.po.User;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface UserDao extends CommonDao<User> {

    User queryUserByMobile(String mobile, String... queryProps);

    User queryNotDelUserByMobile(String mobile, String... queryProps);

    /**
     * In this overload userIds are ids to leave out of the match, not ids to search within.
     */
    User queryUserByMobile(String mobile, Collection<Long> userIds, String... queryProps);

    /**
     * Same exclusion as above, but any non-deleted status matches.
     */
    User queryNoteDelUserByMobile(String mobile, Collection<Long> userIds, String... queryProps);

    List<User> queryUserList(Map<String, ?> params, PageDto page);

    String queryNameById(long id);

    List<User> getUserByName(String name, String... propers);

    User getNormalUserById(long id);

    User getUserById(long id, String... propers);

    List<User> getUserNormalList();

    List<User> getSubordinateList(long id, PageDto page);

    List<User> getSubordinateListByIds(Collection<Long> ids, PageDto page);

    List<User> getWechatUser(Collection<Long> userIds);

    List<User> getUsersByIds(Collection<Long> userIds, String... properties);

    List<User> getUsersByIds(Collection<Long> userIds, String name, String... properties);

    List<User> getNoDelUsersByIds(Collection<Long> userIds, String... properties);

    User getUserByOpenId(String openId);

    /**
     * Moves every non-deleted user whose superVisor is oldId over to newId.
     */
    void updateUserSuperVisor(long oldId, long newId);

    /**
     * Counts non-deleted visible users whose superVisor is id.
     */
    int getMemberCount(long id);

    List<User> getByNameOrMobile(String param);

    User getPreciseUserByName(String name, String... properties);

    List<User> searchUserByParams(String query, Collection<Long> userIds, Collection<Integer> status, PageDto pageDto);

    List<User> searchUserByParams(Collection<Long> userIds, Collection<Integer> status, PageDto pageDto);

    User getUserByMobile(String mobile);

	List<User> teacherFuzzyQuery(Collection<Long> teacherIds, String query, PageDto pageDto);

	List<User> getBindWechatTeacherByIds(Collection<Long> userIds, String... properties);

}
