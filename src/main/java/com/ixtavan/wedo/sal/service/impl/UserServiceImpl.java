/*
 * Manages staff user accounts: listing with role and campus filters, creating and editing users
 * with their role and campus links, soft deletion, enabling and disabling, password changes,
 * WeChat open-id binding and profile lookups. Writes go through the user DAO and rebuild the
 * separate user-role and user-school link tables by deleting a user's link rows and saving fresh
 * ones. Deletion and disabling share canDelOrDisable, which refuses users with a system role and
 * reports whether students are still allotted to the user. List results are enriched in batches:
 * link rows first, then school and role names joined into comma-separated strings.
 */
package com.ixtavan.wedo.sal.service.impl;

import com.ixtavan.component.permission.dao.RoleDao;
import com.ixtavan.component.permission.dao.RoleExtsDao;
import com.ixtavan.component.permission.dao.UserRoleDao;
import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.component.permission.po.RoleExt;
import com.ixtavan.component.permission.po.UserRole;
import com.ixtavan.component.permission.util.BaseUtils;
import com.ixtavan.component.permission.util.PasswordUtil;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameAndMobileDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.sms.SMSType;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.common.util.PropertiesReader;
import com.ixtavan.wedo.common.util.sms.SmsSendUtil;
import com.ixtavan.wedo.dal.oprecord.dao.OpRecordDao;
import com.ixtavan.wedo.dal.oprecord.po.OpRecord;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.dao.UserSchoolDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.user.po.UserSchool;
import com.ixtavan.wedo.sal.dto.StaffDetailDto;
import com.ixtavan.wedo.sal.dto.UserAddReq;
import com.ixtavan.wedo.sal.dto.UserListResp;
import com.ixtavan.wedo.sal.dto.wechat.WechatUserInfoDto;
import com.ixtavan.wedo.sal.service.UserService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);
    /**
     * Initial password for every account created by addUser. It is stored only as a PasswordUtil
     * hash, but it is also sent in plain form in the account-opening SMS, so changing it changes
     * both.
     */
    private static final String default_pwd = "DEFAULT_PASSWORD_PLACEHOLDER";
    /**
     * SMS template with four %s slots, filled in order by saveOrUpdate: the user's name, the
     * ORG_HOST login address, the mobile number used as the account, and the initial password.
     */
    private static final String ACCOUNT_OPEN_SMS = "%s老师，您的星海系统账号已开通生效，登录地址:%s，账号:%s，初始密码:%s，为了系统安全请及时修改初始密码";

    @Autowired
    private UserDao userDao;
    @Autowired
    private RoleExtsDao roleExtsDao;
    @Autowired
    private UserRoleDao userRoleDao;
    @Autowired
    private UserSchoolDao userSchoolDao;
    @Autowired
    private SchoolDao schoolDao;
    @Autowired
    private RoleDao roleDao;
    @Autowired
    private StudentDao studentDao;
    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;
    @Autowired
    private OpRecordDao opRecordDao;

    /**
     * Narrows the candidate ids by role and by campus before the paged user query. When both
     * filters are given, the result is their intersection; for example, role users {1,2,3} and
     * campus users {2,3,4} leave {2,3}. A filter that is given but matches nobody, or an empty
     * intersection, returns an empty list without querying users.
     */
    @Override
    public List<UserListResp> searchUserByParams(String query, Collection<Long> schoolIds, Collection<Long> roleIds,
            PageDto pageDto) {
        List<UserListResp> result = Lists.newArrayList();

        Set<Long> userIds = Sets.newHashSet();
        // A null or empty roleIds skips role filtering entirely rather than matching nothing.
        if (CollectionUtils.isNotEmpty(roleIds)) {
            Set<Long> urIds = getUserIdsByExtIds(roleIds);
            // Stopping here means an unmatched role filter yields no rows, instead of passing an
            // empty id set on to the DAO.
            if (!CollectionUtils.isNotEmpty(urIds)) {
                return result;
            }
            userIds.addAll(urIds);
        }
        if (CollectionUtils.isNotEmpty(schoolIds)) {
            Set<Long> usIds = getUserIdsBySchoolIds(schoolIds);
            if (!CollectionUtils.isNotEmpty(usIds)) {
                return result;
            }
            // userIds is non-empty here only when the role filter ran. The campus ids either
            // intersect with it or become the only filter.
            if (CollectionUtils.isNotEmpty(userIds)) {
                userIds.retainAll(usIds);
                if (CollectionUtils.isEmpty(userIds)) {
                    return result;
                }
            } else {
                userIds.addAll(usIds);
            }
        }
        // Only NORMAL and DISABLED are passed as statuses, so users that delUser marked DELETED
        // are not among the requested statuses.
        List<User> users = userDao.searchUserByParams(query, userIds,
                Lists.newArrayList(Integer.valueOf(UserStatus.NORMAL.getStatus()),
                        Integer.valueOf(UserStatus.DISABLED.getStatus())),
                pageDto);
        result = extractAndWrap(users);
        return result;
    }

    // extract schools and roles
    List<UserListResp> extractAndWrap(List<User> users) {
        // Turns users into list rows with batch lookups: user-school links, then school names,
        // plus role names from getUserMapToRole. Users with no links get a row without role or
        // school fields. A null or empty input gives an empty list.
        List<UserListResp> result = Lists.newArrayList();
        Map<Long, School> cache = Maps.newHashMap();
        Map<Long, List<School>> userCache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(users)) {
            Set<Long> userIds = BaseUtils.getPropertiesList(users, "id");
            List<UserSchool> userSchools = userSchoolDao.getUserSchoolByUserIds(userIds);
            // 获取校区
            if (CollectionUtils.isNotEmpty(userSchools)) {
                Set<Long> schoolIds = BaseUtils.getPropertiesList(userSchools, "schoolId");
                List<School> schools = schoolDao.getByIds(schoolIds, new String[] { "id", "name" });
                // cache maps school id to a School holding only id and name. getUserCache uses it
                // to drop links whose school did not load.
                cache = BaseUtils.listToMap(schools, "id");

                userCache = getUserCache(userSchools, cache);
            }
            Map<Long, String> roleCache = getUserMapToRole(userIds);
            for (User user : users) {
                // Role and school fields are set only when the caches have an entry, so a missing
                // entry leaves whatever convertToDto produced.
                UserListResp item = UserListResp.convertToDto(user);
                Long userId = user.getId();
                if (roleCache.containsKey(userId)) {
                    item.setRole(roleCache.get(userId));
                }
                if (userCache.containsKey(userId)) {
                    List<School> schools = userCache.get(userId);
                    // Joins names with commas and no leading separator; for example, schools A
                    // then B give "A,B". Ids go into a set, so a repeated link adds one id.
                    StringBuffer sb = new StringBuffer();
                    Collection<Long> ids = Sets.newHashSet();
                    for (School school : schools) {
                        if (StringUtils.isNoneBlank(new CharSequence[] { sb })) {
                            sb.append(",").append(school.getName());
                        } else {
                            sb.append(school.getName());
                        }
                        ids.add(school.getId());
                    }
                    item.setSchoolNames(sb.toString());
                    item.setSchoolIds(ids);
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Groups loaded schools by user id, keeping link order. A link whose school id is missing from
     * cache is skipped, and a user whose every link is skipped gets no entry at all.
     */
    Map<Long, List<School>> getUserCache(List<UserSchool> userSchools, Map<Long, School> cache) {
        Map<Long, List<School>> userCache = Maps.newHashMap();
        for (UserSchool userSchool : userSchools) {
            Long userId = userSchool.getUserId();
            Long schoolId = userSchool.getSchoolId();
            if (cache.containsKey(schoolId)) {
                School school = cache.get(schoolId);
                if (userCache.containsKey(userId)) {
                    userCache.get(userId).add(school);
                } else {
                    userCache.put(userId, Lists.newArrayList(new School[] { school }));
                }
            }
        }
        return userCache;
    }

    /**
     * Maps each user id to a comma-joined string of role names; for example, roles Teacher and
     * Admin give "Teacher,Admin". It makes one roleDao.getByIds call per user in the map from
     * queryUserRolesMap. Users whose role ids are empty or match no role are left out.
     */
    Map<Long, String> getUserMapToRole(Collection<Long> userIds) {
        Map<Long, String> result = Maps.newHashMap();
        Map<Long, List<Long>> cache = userRoleDao.queryUserRolesMap(userIds);
        if ((cache == null) || (cache.isEmpty())) {
            return result;
        }
        StringBuffer sb = null;
        for (Long userId : cache.keySet()) {
            List<Long> roleIds = cache.get(userId);
            if (CollectionUtils.isNotEmpty(roleIds)) {
                List<Role> roles = roleDao.getByIds(roleIds, new String[] { "id", "name" });
                if (CollectionUtils.isNotEmpty(roles)) {
                    // A fresh buffer per user keeps one user's names from running into the next.
                    sb = new StringBuffer();
                    for (Role role : roles) {
                        if (StringUtils.isNotBlank(sb)) {
                            sb.append(",").append(role.getName());
                        } else {
                            sb.append(role.getName());
                        }
                    }
                    result.put(userId, sb.toString());
                }
            }
        }
        return result;
    }

    /**
     * Collects the distinct user ids that hold any of the given roles. An empty set means none,
     * which searchUserByParams treats as no match.
     */
    Set<Long> getUserIdsByExtIds(Collection<Long> roleIds) {
        List<UserRole> userRoles = userRoleDao.queryUserRoleByRoles(roleIds);
        Set<Long> userIds = Sets.newHashSet();
        if ((CollectionUtils.isNotEmpty(userRoles)) && (CollectionUtils.isNotEmpty(userRoles))) {
            userIds = BaseUtils.getPropertiesList(userRoles, "userId");
        }
        return userIds;
    }

    /**
     * Same as getUserIdsByExtIds, but goes through the user-school links for the given campus ids.
     */
    Set<Long> getUserIdsBySchoolIds(Collection<Long> schoolIds) {
        List<UserSchool> userSchools = userSchoolDao.getUserSchoolBySchooIds(schoolIds);
        Set<Long> userIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(userSchools)) {
            userIds = BaseUtils.getPropertiesList(userSchools, "userId");
        }
        return userIds;
    }

    /**
     * An id in the request means edit; no id means create. Creation rejects an empty role list,
     * role ids none of which exist, and any existing role carrying the SYSTEM role type. It then
     * inserts the user with the default password and sends the account-opening SMS. The whole
     * method is one transaction rolled back on any Exception, so an exception thrown by the SMS
     * send also undoes the inserts.
     */
    @Override
    @Transactional(rollbackFor = { Exception.class })
    public Long saveOrUpdate(UserAddReq params, Long creatorId, String creatorName) {
        Long userId = params.getId();
        if (userId != null) {
            if (isSystemRole(userId)) {
                throw new BusinessException(WedoErrorCode.BUSINESS_ERROR, "超级管理员不允许编辑");
            }
            editUser(params);
        } else {
            Collection<Long> roleIdSet = params.getRoleIds();
            if (CollectionUtils.isEmpty(roleIdSet)) {
                throw new BusinessException(WedoErrorCode.ILLEGAL_REQUEST, "角色列表不正确");
            }
            // Only existing ids are checked for the SYSTEM type below. addUserRole also links only
            // roles that load, so unknown ids in the request produce no link.
            List<Long> existIds = roleDao.getRoleIds(roleIdSet);
            if (CollectionUtils.isEmpty(existIds)) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "角色不存在");
            }
            List<RoleExt> exts = roleExtsDao.hasRoleType(existIds,
                    Sets.newHashSet(new Integer[] { Integer.valueOf(RoleType.SYSTEM.getType()) }));
            if (CollectionUtils.isNotEmpty(exts)) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不能添加超级管理员");
            }
            userId = addUser(params, creatorId, creatorName);

            // The login address is read from the ORG_HOST key of the config properties at the time
            // of sending.
            String loginUrl = PropertiesReader.getValue("config", "ORG_HOST");
            String content = String.format(ACCOUNT_OPEN_SMS, new Object[] { params.getName(), loginUrl,
                    params.getMobile(), default_pwd });
            SmsSendUtil.sendSms(params.getMobile(), content, SMSType.SMS_NOTICE.getValue(), null, null);
        }
        return userId;
    }

    /**
     * Reads the user's role ids, loads their role extensions, and checks the collected extId set
     * for RoleType.SYSTEM.getType(). A user with no roles or no extensions gives false.
     */
    boolean isSystemRole(Long userId) {
        List<Long> roleIds = userRoleDao.queryUserRoleIds(userId);
        if (CollectionUtils.isNotEmpty(roleIds)) {
            Set<Long> ids = Sets.newHashSet(roleIds);
            List<RoleExt> roleExts = roleExtsDao.getRoleExtByRoles(ids);
            if (CollectionUtils.isNotEmpty(roleExts)) {
                Set<Long> extIds = BaseUtils.getPropertiesList(roleExts, "extId");
                return extIds.contains(RoleType.SYSTEM.getType());
            }
        }
        return false;
    }

    /**
     * Rejects the edit when queryNoteDelUserByMobile returns a user for the new mobile (the edited
     * user's own id is passed in the set). It also rejects a supervisor equal to the user and a
     * supervisor chain that leads back to the user. It then records a role change if the role set
     * differs, replaces all role and school links, and updates four user columns. A supervisor of
     * null or -1 skips the supervisor checks.
     */
    void editUser(UserAddReq params) {
        User exists = userDao.queryNoteDelUserByMobile(params.getMobile(), Sets.newHashSet(new Long[] { params.getId() }),
                new String[] { "id", "name" });
        if (exists != null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,
                    "手机号码为【" + params.getMobile() + "】的员工已存在");
        }
        User user = userDao.getById(params.getId(), new String[0]);
        if (user != null) {
            if ((params.getSupervisor() != null) && (params.getSupervisor().longValue() != -1L)) {
                if (user.getId() == params.getSupervisor().longValue()) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "直属上级不能是自己");
                }
                User superUser = userDao.getUserById(params.getSupervisor(), new String[0]);
                // checkSuperVisor walks up from the chosen supervisor. If the chain reaches this
                // user, accepting would form a loop, such as A reporting to B while B already
                // reports to A.
                if (checkSuperVisor(superUser, user.getId())) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不能传递上下级关系");
                }
            }

            // 在事务中做记录
            Long userId = params.getId();
            List<UserRole> userRoles = userRoleDao.queryUserRoles(params.getId());
            if (CollectionUtils.isNotEmpty(userRoles)) {
                Set<Long> roleIds = BaseUtils.getPropertiesList(userRoles, "roleId");
                // The two containsAll checks compare old and new role ids as sets, so order and
                // duplicates do not count as a change. For example, {1,2} to {2,1} logs nothing,
                // while {1,2} to {1} logs one record. A user with no role rows gets no record even
                // when roles are added.
                if (!roleIds.containsAll(params.getRoleIds()) || !params.getRoleIds().containsAll(roleIds)) {
                    // 记录修改角色行为
                    BaseLoginUser currUser = LoginUtil.getCurrentUser();
                    String content = "【" + currUser.getUserName() + "】修改了用户【" + user.getName() + "】的角色";
                    addOpRecord(user.getId(), currUser.getUserId(), currUser.getUserName(), content);
                }
            }
            // Old links are deleted before the new ones are saved, so the result is exactly the
            // requested sets. When called through saveOrUpdate, the delete and the re-add share
            // that transaction.
            deleteUserRoleByUserId(userId);
            deleteUserSchoolByUserId(userId);
            addUserRole(userId, params.getRoleIds());
            addUserSchool(userId, params.getSchoolIds());
            user.setName(params.getName());
            user.setMobile(params.getMobile());
            user.setSuperVisor(params.getSupervisor());
            user.setSuperVisorName(params.getSupervisorName());
            // Only these four columns are written; status, password and open id keep their stored
            // values.
            userDao.update(user, new String[] { "name", "mobile", "superVisor", "superVisorName" });
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户不存在或已被删除");
        }
    }

    /**
     * Saves an AUTH_CHANGED operation record for the target id. Any exception is caught and logged
     * at warn, so a failed record write does not abort the role change that triggered it.
     */
    void addOpRecord(long id, Long userId, String userName, String content) {
        try {
            OpRecord record = new OpRecord();
            Date now = new Date();
            record.setDest(id);
            record.setContent(content);
            record.setCreateTime(now);
            record.setOpType(OpRecordType.AUTH_CHANGED.getType());
            record.setUserId(userId);
            record.setUserName(userName);
            opRecordDao.save(record, new String[0]);
        } catch (Exception e) {
            log.warn("addOpRecord failed, id:{}, content:{}", new Object[] { Long.valueOf(id), content });
        }
    }

    /**
     * Refuses a mobile for which queryNotDelUserByMobile returns a user. Otherwise it saves a
     * NORMAL, displayed user with the hashed default password and the creator fields. The id read
     * from user after save is used for the role and school links, so save must fill it in before
     * those calls.
     */
    Long addUser(UserAddReq params, Long creatorId, String creatorName) {
        User existsUser = userDao.queryNotDelUserByMobile(params.getMobile(), new String[] { "id", "name" });
        if (existsUser != null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "手机号码为【" + params.getMobile() + "】的员工已存在");
        }
        User user = new User();
        Date now = new Date();
        user.setCreateTime(now);
        user.setCreatorId(creatorId);
        user.setCreatorName(creatorName);
        user.setMobile(params.getMobile());
        user.setName(params.getName());
        user.setStatus(UserStatus.NORMAL.getStatus());
        user.setSuperVisor(params.getSupervisor());
        user.setSuperVisorName(params.getSupervisorName());
        user.setUpdateTime(now);
        user.setPassword(PasswordUtil.createHash(default_pwd));
        user.setIsDisplay(BizConf.TRUE);
        userDao.save(user, new String[0]);

        addUserRole(user.getId(), params.getRoleIds());
        addUserSchool(user.getId(), params.getSchoolIds());
        return user.getId();
    }

    /**
     * Creates one link per role that roleDao loads from roleIds, copying the role name onto the
     * link; getUserRoles later reads names from these copies. An id that loads no role gets no
     * link.
     */
    void addUserRole(Long userId, Collection<Long> roleIds) {
        List<Role> roles = roleDao.getByIds(roleIds, new String[0]);
        if (roles != null) {
            List<UserRole> userRoles = Lists.newArrayList();
            UserRole userRole = null;
            Date now = new Date();
            for (Role role : roles) {
                userRole = new UserRole();
                userRole.setCreateTime(now);
                userRole.setIsDel(DeleteStatus.NORMAL.getValue());
                userRole.setRoleId(role.getId());
                userRole.setRoleName(role.getName());
                userRole.setUpdateTime(now);
                userRole.setUserId(userId);
                userRoles.add(userRole);
            }
            userRoleDao.saveAll(userRoles, new String[0]);
        }
    }

    /**
     * Creates one link row per loaded school. Nothing is saved when the lookup returns no schools.
     */
    void addUserSchool(Long userId, Collection<Long> schoolIds) {
        List<School> schools = schoolDao.getByIds(schoolIds, new String[0]);
        if (CollectionUtils.isNotEmpty(schools)) {
            List<UserSchool> userSchools = Lists.newArrayList();
            UserSchool userSchool = null;
            for (School school : schools) {
                userSchool = new UserSchool();
                userSchool.setSchoolId(school.getId());
                userSchool.setUserId(userId);
                userSchools.add(userSchool);
            }
            userSchoolDao.saveAll(userSchools, new String[0]);
        }
    }

    /**
     * Removes all of the user's role links by a userId condition; editUser then re-adds the
     * requested ones.
     */
    void deleteUserRoleByUserId(Long userId) {
        Map<String, Object> condition = Maps.newHashMap();
        condition.put("userId", userId);
        userRoleDao.delByCondition(condition);
    }

    void deleteUserSchoolByUserId(Long userId) {
        Map<String, Object> condition = Maps.newHashMap();
        condition.put("userId", userId);
        userSchoolDao.delByCondition(condition);
    }

    /**
     * Soft-deletes by setting status to DELETED, then removes the role and school links through
     * delAfter. Deletion proceeds only when canDelOrDisable returns false, meaning none of the
     * three allotted-student counts is above zero. A user with a system role makes canDelOrDisable
     * throw before any counting.
     */
    @Override
    @Transactional(rollbackFor = { Exception.class })
    public void delUser(Long userId) {
        User user = userDao.getById(userId, new String[0]);
        if (user != null) {
            if (!canDelOrDisable(userId)) {
                user.setStatus(UserStatus.DELETED.getStatus());
                user.setUpdateTime(new Date());
                userDao.update(user, new String[] { "status", "updateTime" });
                delAfter(userId);
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                        "已分配学员/线索的电销跟进人、课程顾问或者助教不允许被删除");
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户不存在或已被删除");
        }
    }

    /**
     * One condition map serves both link tables, since both are keyed on userId.
     */
    void delAfter(Long userId) {
        Map<String, Object> condition = Maps.newHashMap();
        condition.put("userId", userId);
        userSchoolDao.delByCondition(condition);
        userRoleDao.delByCondition(condition);
    }

    /**
     * Resets the password of the user found by mobile, without checking the old one. The new
     * password must equal the confirmation, and its length must lie between BizConf.MIN_PWD_LENGTH
     * and BizConf.MAX_PWD_LENGTH inclusive.
     */
    @Override
    public Long modifyPassword(String mobile, String newPassword, String passwordAgain) {
        User user = userDao.getUserByMobile(mobile);
        if (user == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户不存在或已被删除");
        }
        if (!newPassword.equals(passwordAgain)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "密码不一致");
        }
        try {
            if ((newPassword.length() < BizConf.MIN_PWD_LENGTH) || (newPassword.length() > BizConf.MAX_PWD_LENGTH)) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "新密码规则: 必须6-16位字符");
            }
        } catch (Exception e) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "新密码规则: 必须包含大小写与数字的8-16位字符");
        }
        // The hash from PasswordUtil.createHash is stored in place of the plain text.
        user.setPassword(PasswordUtil.createHash(newPassword));
        user.setUpdateTime(new Date());
        userDao.update(user, new String[] { "password", "updateTime" });
        return user.getId();
    }

    /**
     * Moves a user between NORMAL and DISABLED. A teacher with unfinished lessons is refused in
     * either direction, because that check runs before status is examined. Enabling needs a
     * current status of DISABLED; disabling needs NORMAL and a false result from canDelOrDisable.
     * Any other status value changes nothing and raises no error. status must not be null, since
     * it is unboxed.
     */
    @Override
    public void disableUser(Long userId, Integer status) {
        User user = userDao.getById(userId, new String[0]);
        if (user != null) {
            int unfinishedLessonCount = orgTeacherLessonDao.queryTeacherUnfinishedLessonCount(userId);
            if (unfinishedLessonCount > 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "有未完成课节的老师不允许禁用");
            }
            if (status.intValue() == UserStatus.NORMAL.getStatus()) {
                if (user.getStatus() != UserStatus.DISABLED.getStatus()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只能启用状态为禁用的员工");
                }
                user.setStatus(status);
                user.setUpdateTime(new Date());
                userDao.update(user, new String[] { "status", "updateTime" });
            } else if (status.intValue() == UserStatus.DISABLED.getStatus()) {
                if (user.getStatus() != UserStatus.NORMAL.getStatus()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只能禁用状态为正常的员工");
                }
                if (canDelOrDisable(userId)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                            "已分配学员/线索的电销跟进人、课程顾问或者助教不允许禁用");
                }
                user.setStatus(status);
                user.setUpdateTime(new Date());
                userDao.update(user, new String[] { "status", "updateTime" });
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户不存在或已被删除");
        }
    }

    /**
     * Returns null rather than throwing when no user has this open id. The dto carries the user's
     * id, name and mobile.
     */
    @Override
    public WechatUserInfoDto getUserByOpenId(String openId) {
        User user = userDao.getUserByOpenId(openId);
        WechatUserInfoDto dto = null;
        if (user != null) {
            dto = new WechatUserInfoDto();
            dto.setId(user.getId());
            dto.setName(dto.getName());
            dto.setMobile(user.getMobile());
            dto.setName(user.getName());
        }
        return dto;
    }

    /**
     * Binds the open id to the user with this mobile, writing only when it differs from the stored
     * value, so a repeated call with the same id does no update. openId must be non-null because
     * equals is called on it. A missing user gives null and no write.
     */
    @Override
    @Transactional(rollbackFor = { Exception.class })
    public User getAndUpdateTeacher(String mobile, String openId) {
        User user = userDao.queryUserByMobile(mobile, new String[0]);
        if ((user != null) && (!openId.equals(user.getWeixinOpenId()))) {
            user.setWeixinOpenId(openId);
            userDao.update(user, new String[] { "weixinOpenId" });
        }
        return user;
    }

    /**
     * Clears the WeChat open id using the update overload that takes a Boolean flag. A user that
     * getNormalUserById does not return is rejected.
     */
    @Override
    @Transactional(rollbackFor = { Exception.class })
    public void unbindWechat(long id) {
        User user = userDao.getNormalUserById(id);
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "员工不存在或已禁用");
        }
        user.setWeixinOpenId(null);
        userDao.update(user, Boolean.valueOf(true), new String[] { "weixinOpenId" });
    }

    /**
     * Stores the image URL as given, after the same getNormalUserById check as unbindWechat.
     */
    @Override
    @Transactional(rollbackFor = { Exception.class })
    public void modifyHeadImg(long id, String url) {
        User user = userDao.getNormalUserById(id);
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "员工不存在或已禁用");
        }
        user.setPic(url);
        user.setUpdateTime(new Date());
        userDao.update(user, new String[] { "pic", "updateTime" });
    }

    /**
     * Throws for a user with a system role. Otherwise it returns true when any of the three
     * student-allotment counts for the user is above zero. Callers treat true as the blocking
     * case: delUser deletes only on false, and disableUser refuses on true.
     */
    boolean canDelOrDisable(Long userId) {
        if (isSystemRole(userId)) {
            throw new BusinessException(WedoErrorCode.BUSINESS_ERROR, "超级管理员不允许禁用");
        }
        Set<Long> userIds = Sets.newHashSet(new Long[] { userId });
        int allotTMKStudentCount = studentDao.getAllotTMKStudentCount(userIds);
        int allotAssitStudentCount = studentDao.getAllotAssitStudentCount(userIds);
        int allotAdviserStudentCount = studentDao.getAllotAdviserStudentCount(userIds);
        return (allotTMKStudentCount > 0) || (allotAssitStudentCount > 0) || (allotAdviserStudentCount > 0);
    }

    /**
     * 沿上级链向上查找，判断是否已包含指定用户，防止形成循环的上下级关系
     */
    private boolean checkSuperVisor(User user, long superVisorId) {
        // Recurses one supervisor per call, loading each from userDao. A null user, or a
        // supervisor of null or -1, ends the chain with false. For example, editing U with chosen
        // supervisor S, where S reports to T and T reports to U: the walk goes from S to T, T's
        // supervisor is U, so it returns true.
        if (user == null) {
            return false;
        }

        if (user.getSuperVisor() == null || user.getSuperVisor().longValue() == -1L) {
            return false;
        }
        if (user.getSuperVisor().longValue() == superVisorId) {
            return true;
        }
        User superVisor = userDao.getUserById(user.getSuperVisor(), new String[0]);

        return checkSuperVisor(superVisor, superVisorId);
    }

    /**
     * School ids come straight from the link rows without loading schools, and roles come from
     * getUserRoles. An unknown user id throws.
     */
    @Override
    public StaffDetailDto getUserDetail(Long userId) {
        User user = userDao.getById(userId, new String[0]);
        if (user != null) {
            StaffDetailDto dto = new StaffDetailDto();
            dto.setId(user.getId());
            dto.setMobile(user.getMobile());
            dto.setName(user.getName());
            dto.setSupervisor(user.getSuperVisor());
            dto.setSupervisorName(user.getSuperVisorName());
            // 校区
            List<UserSchool> userSchools = userSchoolDao.getUserSchoolByUserIds(Sets.newHashSet(new Long[] { userId }));
            Collection<Long> schoolIds = BaseUtils.getPropertiesList(userSchools, "schoolId");
            dto.setSchoolIds(schoolIds);
            Collection<IdAndNameDto> roles = getUserRoles(userId);
            dto.setRoles(roles);
            return dto;
        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "员工不存在或已被删除");
    }

    /**
     * Builds on the basic fields by adding the head image, comma-joined school names and ids, and
     * the start time of the lesson that getLastestLesson returns for the start of today. An
     * unknown user id throws.
     */
    @Override
    public WechatUserInfoDto getWechatUserInfo(Long userId) {
        User user = userDao.getById(userId, new String[0]);
        if (user != null) {
            WechatUserInfoDto dto = new WechatUserInfoDto();
            dto.setId(user.getId());
            dto.setName(dto.getName());
            dto.setMobile(user.getMobile());
            dto.setName(user.getName());
            dto.setHeadImage(user.getPic());

            List<UserSchool> userSchools = userSchoolDao.getUserSchoolByUserIds(Sets.newHashSet(new Long[] { userId }));
            if (CollectionUtils.isNotEmpty(userSchools)) {
                Set<Long> schoolIds = BaseUtils.getPropertiesList(userSchools, "schoolId");
                List<School> schools = schoolDao.getByIds(schoolIds, new String[] { "id", "name" });
                if (CollectionUtils.isNotEmpty(schools)) {
                    Set<String> schoolNames = BaseUtils.getPropertiesList(schools, "name");
                    dto.setSchoolNames(BaseUtils.listToStr(schoolNames, ","));
                    // Ids are re-read from the loaded schools, so links to schools that did not
                    // load are left out of both the id and the name strings.
                    schoolIds = BaseUtils.getPropertiesList(schools, "id");
                    dto.setSchoolIds(BaseUtils.listToStr(schoolIds, ","));
                }
            }
            OrgTeacherLesson lesson = orgTeacherLessonDao.getLastestLesson(userId,
                    DateUtil.getStartOfDay(new Date()));
            if (lesson != null) {
                // The lesson start time is exposed as epoch milliseconds.
                dto.setLastestLessonTime(lesson.getStartTime().getTime());
            }
            return dto;
        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "员工不存在或已被删除");
    }

    /**
     * Builds id and name pairs from the user's link rows, using the role name copied onto each
     * link by addUserRole rather than reading the role table.
     */
    Collection<IdAndNameDto> getUserRoles(Long userId) {
        List<UserRole> userRoles = userRoleDao.queryUserRoles(userId);
        Collection<IdAndNameDto> roles = Lists.newArrayList();
        roles = org.apache.commons.collections4.CollectionUtils.collect(userRoles,
                new Transformer<UserRole, IdAndNameDto>() {
            @Override
            public IdAndNameDto transform(UserRole input) {
                IdAndNameDto dto = new IdAndNameDto();
                dto.setId(input.getRoleId());
                dto.setName(input.getRoleName());
                return dto;
            }
        });
        return roles;
    }

    /**
     * Returns id, name and mobile for the users that getUserByName finds for query, or an empty
     * list when none are found.
     */
    @Override
    public Collection<IdAndNameAndMobileDto> fuzzyQuery(String query) {
        List<User> users = userDao.getUserByName(query, new String[0]);
        Collection<IdAndNameAndMobileDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(users)) {
            result = org.apache.commons.collections4.CollectionUtils.collect(users,
                    new Transformer<User, IdAndNameAndMobileDto>() {
                @Override
                public IdAndNameAndMobileDto transform(User input) {
                    return new IdAndNameAndMobileDto(Long.valueOf(input.getId()), input.getName(),
                            input.getMobile());
                }
            });
        }
        return result;
    }

    /**
     * Changes the logged-in user's password after PasswordUtil.validatePassword checks the
     * original against the stored hash. Hashing exceptions propagate as the declared checked
     * exceptions, and a wrong original password raises a business error without writing.
     */
    @Override
    public void modifyPwd(String originPwd, String newPwd)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        Long userId = LoginUtil.getCurrentUser().getUserId();
        User user = userDao.getById(userId, new String[0]);
        boolean result = PasswordUtil.validatePassword(originPwd, user.getPassword());
        if (result) {
            user.setPassword(PasswordUtil.createHash(newPwd));
            user.setUpdateTime(new Date());
            userDao.update(user, new String[] { "password", "updateTime" });
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "原始密码输入错误,请重新输入");
        }
    }
}
