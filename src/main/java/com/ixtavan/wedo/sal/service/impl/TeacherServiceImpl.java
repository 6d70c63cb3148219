/*
 * Manages teacher accounts: it lists a school's teachers with a summary of their subjects, edits
 * phase type and subject choices, changes status by soft delete, enable or disable, and links or
 * unlinks a WeChat openId and a head image. A user counts as a teacher only when UserRoleService
 * gives them the teacher extension role. User rows come from UserDao, and each teacher's subject
 * choices live as one JSON string in a TeacherTypicalList row. editTeacher writes that row, and
 * searchTeacherByParams and getDetail read it back. Transactional methods roll back on any
 * exception, so a BusinessException thrown part way undoes earlier writes in the same call.
 */
package com.ixtavan.wedo.sal.service.impl;

import com.ixtavan.component.permission.service.UserRoleService;
import com.ixtavan.component.permission.util.BaseUtils;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameAndMobileDto;
import com.ixtavan.wedo.common.model.SubjectAndSubTypeDto;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.dal.schedule.dao.OrgLessonConflictDao;
import com.ixtavan.wedo.dal.user.dao.TeacherTypicalListDao;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.dao.UserSchoolDao;
import com.ixtavan.wedo.dal.user.po.TeacherTypicalList;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.user.po.UserSchool;
import com.ixtavan.wedo.sal.dto.EditTeacherDto;
import com.ixtavan.wedo.sal.dto.TeacherListResp;
import com.ixtavan.wedo.sal.dto.wechat.WechatUserInfoDto;
import com.ixtavan.wedo.sal.service.TeacherService;
import com.beust.jcommander.internal.Lists;
import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose only state is the injected DAOs and role service, so calls share no
 * per-request data.
 */
@Service
public class TeacherServiceImpl implements TeacherService {

    private static final Logger log = LoggerFactory.getLogger(TeacherServiceImpl.class);

    @Autowired
    private UserDao userDao;
    @Autowired
    private UserSchoolDao userSchoolDao;
    @Autowired
    private SubjectDao subjectDao;
    @Autowired
    private CourseSubTypeDao courseSubTypeDao;
    @Autowired
    private TeacherTypicalListDao teacherTypicalListDao;
    @Autowired
    private OrgLessonConflictDao orgLessonConflictDao;
    @Autowired
    private UserRoleService userRoleService;

    /**
     * Finds one page of teachers through getTeachers, then loads their subject rows in a single
     * batched query keyed by userId and maps each user to a TeacherListResp. If no teacher
     * matches, it returns an empty list, including when getTeachers returns null.
     */
    @Override
    public List<TeacherListResp> searchTeacherByParams(Long schoolId, Integer status, String query, PageDto pageDto) {
        List<TeacherListResp> result = Lists.newArrayList();
        List<User> users = getTeachers(schoolId, status, query, pageDto);
        if(CollectionUtils.isEmpty(users)) {
            return result;
        }
        // Collecting the ids into a set lets all subject rows be fetched in one DAO call instead
        // of one call per teacher.
        Set<Long> teacherIds = BaseUtils.getPropertiesList(users, "id");
        List<TeacherTypicalList> data = teacherTypicalListDao.searchByUserIds(teacherIds, null);
        // Starts as an empty map so the containsKey lookup below still works when no teacher has a
        // subject row.
        Map<Long, TeacherTypicalList> cache = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(data)) {
            cache = BaseUtils.listToMap(data, "userId");
        }
        TeacherListResp item = null;
        for(User user: users) {
            item = new TeacherListResp();
            item.setId(user.getId());
            item.setMobile(user.getMobile());
            item.setName(user.getName());
            PhaseType type = PhaseType.get(user.getPhaseType());
            item.setPhaseType(user.getPhaseType());
            item.setPhaseTypeStr(type.getLabel());
            // The scheduling label depends only on NORMAL status, so a DISABLED teacher is shown
            // as not schedulable.
            item.setScheduleStr(user.getStatus() == UserStatus.NORMAL.getStatus()? "可排课" : "不可排课");
            item.setStatus(user.getStatus());
            item.setStatusStr(UserStatus.fromStatus(user.getStatus()).getLabel());
            // A teacher with no subject row gets the placeholder here; a row with blank content
            // gets the same placeholder from getSubjectAndSubType.
            if(cache.containsKey(user.getId())) {
                String content = cache.get(user.getId()).getContent();
                String subjectAndSubType = getSubjectAndSubType(content);
                item.setContent(subjectAndSubType);
            } else {
                item.setContent("未设置");
            }
            result.add(item);
        }
        return result;
    }


    /**
     * Flattens the JSON array stored by editTeacher into "subject-subType" pairs joined by 、. Each
     * element needs a "name" and may have a "subTypes" array. For example,
     * [{"name":"Math","subTypes":[{"name":"A"},{"name":"B"}]},{"name":"Art"}] gives
     * "Math-A、Math-B". Art adds nothing because it has no subTypes. Blank content returns the
     * placeholder, but non-blank content where no subject has subTypes returns an empty string.
     */
    String getSubjectAndSubType(String content) {
        String  result = "未设置";
        if(StringUtils.isNotBlank(content)) {
            JSONArray arr = JSONArray.fromObject(content);
            StringBuffer sb = new StringBuffer();
            for(int i=0; i< arr.size(); i++) {
                JSONObject json = arr.getJSONObject(i);
                String name = json.getString("name");
                // optJSONArray returns null rather than throwing when "subTypes" is absent, so
                // subjects without sub-types are simply skipped.
                JSONArray subList = json.optJSONArray("subTypes");
                if(subList != null && !subList.isEmpty()) {
                    for(int index=0; index< subList.size(); index ++) {
                        JSONObject subType = subList.getJSONObject(index);
                        String subTypeName = subType.getString("name");
                        // The separator is added only once the buffer already holds an entry, so
                        // the result never starts with 、.
                        if(StringUtils.isNotBlank(sb)) {
                            sb.append("、").append(name).append("-").append(subTypeName);
                        } else {
                            sb.append(name).append("-").append(subTypeName);
                        }
                    }
                }
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Narrows the search to users with the teacher extension role. It returns null rather than an
     * empty list when no such user exists, so callers must check for null.
     */
    List<User> getTeachers(Long schoolId, Integer status, String query, PageDto pageDto) {
        Set<Long> userIds = userRoleService.getUsersByExt(RoleType.TEACHER.getName());
        if(CollectionUtils.isNotEmpty(userIds)) {
            return getUsers(userIds, schoolId, status, query, pageDto);
        }
        return null;
    }

    /**
     * Loads subjects in one batch and indexes them by id. It returns an empty map when nothing is
     * found, so lookups on the result need no null check.
     */
    Map<Long, Subject> getAndCacheSubject(Collection<Long> subjectIds) {
        List<Subject> subjects = subjectDao.getByIds(subjectIds);
        Map<Long, Subject> cache = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(subjects)) {
            cache = BaseUtils.listToMap(subjects, "id");
        }
        return cache;
    }

    /**
     * Same batch-and-index pattern as getAndCacheSubject, applied to course sub-types.
     */
    Map<Long, CourseSubType> getAndCacheSubType(Collection<Long> subTypeIds) {
        List<CourseSubType> subTypes = courseSubTypeDao.getByIds(subTypeIds);
        Map<Long, CourseSubType> cache = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(subTypes)) {
            cache = BaseUtils.listToMap(subTypes, "id");
        }
        return cache;
    }

    /**
     * When schoolId is positive, the candidate teacher ids shrink to those linked to that school.
     * If none are linked, it returns an empty list at once so the user query never runs on the
     * unfiltered set. With no status given, only NORMAL and DISABLED users are returned, which
     * hides soft-deleted teachers by default.
     */
    List<User> getUsers(Collection<Long> teacherIds, Long schoolId, Integer status, String query, PageDto pageDto) {
        List<User> users = Lists.newArrayList();
        if(schoolId != null && schoolId > 0l) {
            List<UserSchool> userSchools = userSchoolDao.getUserSchoolBySchooIds(Sets.newHashSet(schoolId), teacherIds);
            if(CollectionUtils.isNotEmpty(userSchools)) {
                // The school links were already queried with the teacher ids as a filter, so
                // replacing teacherIds here keeps only teachers who belong to the school.
                teacherIds = BaseUtils.getPropertiesList(userSchools, "userId");
            } else {
                return users;
            }
        }
        if(status != null) {
            users = userDao.searchUserByParams(query, teacherIds, Sets.newHashSet(status), pageDto);
        } else {
            // The default status set leaves out DELETED, so a plain listing never shows
            // soft-deleted teachers.
            users = userDao.searchUserByParams(query, teacherIds, Sets.newHashSet(UserStatus.NORMAL.getStatus(), UserStatus.DISABLED.getStatus()), pageDto);
        }
        return users;
    }

    /**
     * Soft delete: the user row stays and only its status becomes DELETED. A missing or already
     * deleted user is rejected before the lesson check runs.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteTeacher(Long teacherId) {
        User user = userDao.getById(teacherId);
        if(user == null || user.getStatus() == UserStatus.DELETED.getStatus()) {
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED );
        }
        // Runs before the status change so that a teacher with pending lessons throws before
        // anything is written.
        deleteBefore(teacherId);
        user.setStatus(UserStatus.DELETED.getStatus());
        user.setUpdateTime(new Date());
        userDao.update(user, "status", "updateTime");
    }

    /**
     * Counts the teacher's lessons not yet finished as of the current time. Any count above zero
     * blocks deletion with a BusinessException.
     */
    void deleteBefore(Long teacherId) {
        Date now = new Date();
        int unfinishedLesson = orgLessonConflictDao.getUnfinishedLessonByTeacherId(teacherId, now);
        if(unfinishedLesson > 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "老师还有未完成的课节,不能删除");
        }
    }

    /**
     * Sets whatever status is requested, except that a request for DELETED is turned into
     * DISABLED, so this path never soft-deletes. Deleted teachers cannot be re-enabled here.
     */
    @Override
    public void disableTeacher(Long teacherId, Integer status) {
        User user = userDao.getById(teacherId);
        if(user == null) {
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED );
        }
        if(user.getStatus() == UserStatus.DELETED.getStatus()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能启用/禁用已删除的老师");
        }
        if(status == UserStatus.DELETED.getStatus()) {
            user.setStatus(UserStatus.DISABLED.getStatus());
        } else {
            user.setStatus(status);
        }
        user.setUpdateTime(new Date());
        userDao.update(user, "status", "updateTime");
    }

    /**
     * Only works for users with the teacher role and throws otherwise. If the user row is missing,
     * it silently does nothing. It updates phase type only when it differs, then upserts the
     * single TeacherTypicalList row holding the subject JSON.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editTeacher(EditTeacherDto params) {
        Long id = params.getId();
        if(userRoleService.isExtUser(id, RoleType.TEACHER.getName())) {
            User user = userDao.getById(id);
            Date now = new Date();
            if(user != null) {
                if(user.getPhaseType() != params.getPhaseType()) {
                    user.setPhaseType(params.getPhaseType());
                    user.setUpdateTime(now);
                    userDao.update(user, "phaseType", "updateTime");
                }
                // An empty or null subject list is stored as an empty string. The readers treat
                // this as "not set": getSubjectAndSubType returns the placeholder and getDetail
                // returns an empty list.
                String content = "";
                if(CollectionUtils.isNotEmpty(params.getSubjects())) {
                    content = JacksonUtil.obj2Str(params.getSubjects());
                }
                // Reuses the teacher's existing row when there is one, so each teacher keeps a
                // single subject record instead of gaining a new row on every edit.
                TeacherTypicalList result = teacherTypicalListDao.getTeacherMajorField(id);
                if(result != null) {
                    result.setContent(content);
                    result.setUpdateTime(now);
                    teacherTypicalListDao.update(result, "content", "updateTime");
                } else {
                    result = new TeacherTypicalList();
                    result.setContent(content);
                    result.setCreateTime(now);
                    result.setUpdateTime(now);
                    result.setUserId(id);
                    teacherTypicalListDao.save(result);
                }
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户没有老师身份，不能执行该操作");
        }
    }

    /**
     * Copies the user's bean properties into the DTO, skipping "subjects", then fills subjects by
     * parsing the stored JSON with Jackson. A missing row or blank content gives an empty list,
     * and malformed JSON surfaces as the declared checked exceptions. An unknown id throws a
     * BusinessException.
     */
    @Override
    public EditTeacherDto getDetail(Long id) throws JsonParseException, JsonMappingException, IOException {
        User user = userDao.getById(id);
        if(user != null) {
            EditTeacherDto result = new EditTeacherDto();
            // "subjects" is excluded from the copy because the list is built separately from the
            // TeacherTypicalList row below.
            BeanUtils.copyProperties(user, result, "subjects");
            TeacherTypicalList subjects = teacherTypicalListDao.getTeacherMajorField(id);
            List<SubjectAndSubTypeDto> subList = Lists.newArrayList();
            if(subjects != null) {
                String content = subjects.getContent();
                // editTeacher stores an empty string when no subjects are set
                if(StringUtils.isNotBlank(content)) {
                    ObjectMapper mapper = new ObjectMapper();
                    subList = mapper.readValue(content, new TypeReference<List<SubjectAndSubTypeDto>>() {
                    });
                }
            }
            result.setSubjects(subList);
            return result;
        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "老师不存在或已被删除");
    }

    /**
     * Returns id, name and mobile for the user bound to this openId. It returns null when no user
     * has that openId or the user lacks the teacher role.
     */
    @Override
    public WechatUserInfoDto getTeacherByOpenId(String openId) {
        User user = userDao.getUserByOpenId(openId);
        WechatUserInfoDto dto = null;
        if(user != null) {
            boolean isTeacher = userRoleService.isExtUser(user.getId(), RoleType.TEACHER.getName());
            if(log.isDebugEnabled()) {
                log.debug("Get teacher by user:{} return:{}", user, isTeacher);
            }
            if(isTeacher) {
                dto = new WechatUserInfoDto();
                dto.setId(user.getId());
                dto.setName(dto.getName());
                dto.setMobile(user.getMobile());
                dto.setName(user.getName());
            }
        }
        return dto;
    }

    /**
     * Looks up a user by mobile, and for a teacher stores the given openId when it differs from
     * the saved one. Non-teachers cause a BusinessException, and an unknown mobile returns null
     * without any write. openId must be non-null because equals is called on it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public User getAndUpdateTeacher(String mobile, String openId) {
       User user = userDao.queryUserByMobile(mobile);
        if(user != null) {
            if(userRoleService.isExtUser(user.getId(), RoleType.TEACHER.getName())) {
                if(!openId.equals(user.getWeixinOpenId())) {
                    user.setWeixinOpenId(openId);
                    userDao.update(user, "weixinOpenId");
                }
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户没有老师身份，不能执行该操作");
            }
        }
        return user;
    }

    /**
     * Clears the teacher's WeChat openId. The role check runs first, then getNormalUserById must
     * return a row. Otherwise a PARAM_ERROR is thrown.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unbindWechat(long id) {
        if(!userRoleService.isExtUser(id, RoleType.TEACHER.getName())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户没有老师身份，不能执行该操作");
        }
        User user = userDao.getNormalUserById(id);
        if(user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "教师不存在或者已被禁用");
        }
        user.setWeixinOpenId(null);
        userDao.update(user, true, "weixinOpenId");
    }

    /**
     * Replaces the teacher's head image URL. It uses the same role and user-lookup checks as
     * unbindWechat before updating pic and updateTime.
     */
    @Override
    public void modifyHeadImg(long id, String url) {
        if(!userRoleService.isExtUser(id, RoleType.TEACHER.getName())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户没有老师身份，不能执行该操作");
        }
        User user = userDao.getNormalUserById(id);
        if(user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "教师不存在或者已被禁用");
        }
        user.setPic(url);
        user.setUpdateTime(new Date());
        userDao.update(user, "pic", "updateTime");
    }

    /**
     * Searches by keyword, limited to users with the teacher role, and keeps only id, name and
     * mobile for each match. It returns an empty list when no teacher ids exist or the search
     * finds nothing.
     */
    @Override
    public Collection<IdAndNameAndMobileDto> fuzzyQuery(String query, PageDto pageDto) {
        Set<Long> teacherIds = userRoleService.getUsersByExt(RoleType.TEACHER.getName());
        Collection<IdAndNameAndMobileDto> result = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(teacherIds)) {
            List<User> users = userDao.teacherFuzzyQuery(teacherIds, query, pageDto);
            if(CollectionUtils.isNotEmpty(users)) {
                result = CollectionUtils.collect(users, new Transformer<User, IdAndNameAndMobileDto>(){
                    @Override
                    public IdAndNameAndMobileDto transform(User input) {
                        IdAndNameAndMobileDto dto = new IdAndNameAndMobileDto();
                        dto.setId(input.getId());
                        dto.setName(input.getName());
                        dto.setMobile(input.getMobile());
                        return dto;
                    }
                });
            }
        }
        return result;
    }
}
