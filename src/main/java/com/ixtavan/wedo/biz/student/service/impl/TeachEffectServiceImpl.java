/*
 * Manages student assessment records and the per-teacher comment rows attached to each one. Add
 * and edit first validate the request through doSaveBefore, then map it onto the entity and
 * persist it. They then create or prune comment rows from a comma-separated teacher-id string,
 * which transferIdFromIds parses. Reads load one assessment, or all of a student's assessments,
 * and split the latter by test type into history, final and remaining lists. Delete only flags the
 * record as deleted. Teacher lookup walks a student's class enrollments to course details, then to
 * lessons, then to the users teaching them.
 */
package com.ixtavan.wedo.biz.student.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.wedo.biz.student.service.TeachEffectService;
import com.ixtavan.wedo.common.enums.CommentStatus;
import com.ixtavan.wedo.common.enums.TeachEffectType;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.dao.TeachEffectCommentDao;
import com.ixtavan.wedo.dal.student.dao.TeachEffectDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffect;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffectComment;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectBase;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectCommentResp;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectReq;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectResp;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TeachEffectServiceImpl implements TeachEffectService {

    /**
     * Used only when the teacher-id string fails to parse, to record the raw input before the
     * request is rejected.
     */
    private static final Logger log = LoggerFactory.getLogger(TeachEffectServiceImpl.class);

    @Autowired
    private StudentDao studentDao;
    @Autowired
    private TeachEffectDao teachEffectDao;
    @Autowired
    private TeachEffectCommentDao teachEffectCommentDao;
    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;

    /**
     * rollbackFor covers checked exceptions as well, so a failure while inserting comments also
     * undoes the assessment insert; Spring's default rolls back only on unchecked exceptions.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public long addTeachEffect(TeachEffectReq dto) {
        // The current user's id becomes the creatorId of the assessment and of every comment row
        // created below.
        BaseLoginUser user = LoginUtil.getCurrentUser();
        // Validation runs before any write, so an invalid request leaves nothing saved.
        doSaveBefore(dto);
        StudentTeachEffect studentTeachEffect = new StudentTeachEffect();
        TeachEffectBase.toTeachEffect(studentTeachEffect, dto);
        studentTeachEffect.setCreateTime(new Date());
        studentTeachEffect.setCreatorId(user.getUserId());

        // Comments are built only after this save, because each one takes its effectId from this
        // entity's id.
        teachEffectDao.save(studentTeachEffect);

        // A blank teacher-id string saves the assessment with no comment rows.
        if (StringUtils.isNotBlank(dto.getUserIds())) {
            // Parsing into a set removes duplicates, so "3,3,5" yields two comment rows, for
            // teachers 3 and 5.
            Set<Long> teacherIds = transferIdFromIds(dto.getUserIds());
            List<StudentTeachEffectComment> comments = Lists.newArrayList();
            teacherIds.forEach(teacherId -> {
                StudentTeachEffectComment comment = new StudentTeachEffectComment();
                comment.setStudentId(studentTeachEffect.getStudentId());
                comment.setEffectId(studentTeachEffect.getId());
                comment.setTeacherId(teacherId);
                comment.setCreateTime(new Date());
                comment.setCreatorId(user.getUserId());
                comments.add(comment);
            });
            if (CollectionUtils.isNotEmpty(comments)) {
                teachEffectCommentDao.saveAll(comments, false);
            }
        }

        return studentTeachEffect.getId();

    }

    /**
     * Reconciles comment rows with the requested teachers instead of recreating them. With
     * existing teachers {1,2} and a request of "2,3", teacher 3 gets a new row, teacher 1's row is
     * deleted, and teacher 2's row stays untouched along with its status.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public long editTeachEffect(TeachEffectReq dto) {
        BaseLoginUser user = LoginUtil.getCurrentUser();
        // A missing id and an id with no stored record both fail with the same parameter error.
        if (dto.getId() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "测评为空");
        }
        StudentTeachEffect studentTeachEffect = teachEffectDao.getTeachEffectById(dto.getId());
        if (studentTeachEffect == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "测评为空");
        }
        // Validation runs after the existence check, so an unknown id is reported before any field
        // errors.
        doSaveBefore(dto);
        // Request fields are mapped onto the loaded entity, and the whole entity is then written
        // back.
        TeachEffectBase.toTeachEffect(studentTeachEffect, dto);
        teachEffectDao.update(studentTeachEffect);

        // Existing rows are read after the update and drive both the add diff and the delete step.
        List<StudentTeachEffectComment> effectComments = teachEffectCommentDao.getCommentByEffectId(studentTeachEffect.getId());
        Set<Long> effectTeacherIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(effectComments)) {
            effectTeacherIds = BaseUtils.getPropertiesList(effectComments, "teacherId");
        }
        // When the teacher-id string is blank, this block is skipped and effectTeacherIds keeps
        // every existing teacher, so all existing comment rows are deleted below.
        if (StringUtils.isNotBlank(dto.getUserIds())) {
            Set<Long> teacherIds = transferIdFromIds(dto.getUserIds());
            Set<Long> addIds = Sets.newHashSet();
            // Only teachers without a row yet get one, which avoids duplicate rows for a teacher
            // already on the assessment.
            for (Long teacherId : teacherIds) {
                if (!effectTeacherIds.contains(teacherId)) {
                    addIds.add(teacherId);
                }
            }
            List<StudentTeachEffectComment> comments = Lists.newArrayList();
            addIds.forEach(teacherId -> {
                StudentTeachEffectComment comment = new StudentTeachEffectComment();
                comment.setStudentId(studentTeachEffect.getStudentId());
                comment.setEffectId(studentTeachEffect.getId());
                comment.setTeacherId(teacherId);
                comment.setCreateTime(new Date());
                comment.setCreatorId(user.getUserId());
                comments.add(comment);
            });
            if (CollectionUtils.isNotEmpty(comments)) {
                teachEffectCommentDao.saveAll(comments, false);
            }
            // What remains are teachers who had a row but are absent from the request.
            effectTeacherIds.removeAll(teacherIds);
        }

        if (CollectionUtils.isNotEmpty(effectTeacherIds)) {
            // The rows to delete are the comments of these teachers on this assessment.
            Set<Long> commentIds = Sets.newHashSet();
            // effectComments is non-empty here, because effectTeacherIds can only be non-empty
            // when existing comments were found.
            for (StudentTeachEffectComment comment : effectComments) {
                if (effectTeacherIds.contains(comment.getTeacherId())) {
                    commentIds.add(comment.getId());
                }
            }
            teachEffectCommentDao.delByIds(commentIds);
        }
        return studentTeachEffect.getId();
    }

    /**
     * Read-only transaction, since this method only loads and maps data.
     */
    @Transactional(readOnly = true)
    @Override
    public TeachEffectResp detailTeachEffect(long id) {

        StudentTeachEffect studentTeachEffect = teachEffectDao.getTeachEffectById(id);
        if (studentTeachEffect == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "测评为空");
        }
        TeachEffectResp dto = new TeachEffectResp();
        TeachEffectResp.toTeachEffectDto(studentTeachEffect, dto);
        // An unknown type code yields a null label rather than an error.
        dto.setTestTypeStr(TeachEffectType.get(dto.getTestType().intValue()) == null ? null : TeachEffectType.get(dto.getTestType().intValue()).getLabel());

        // teachers is set only when comment rows exist; otherwise this method leaves it as mapped.
        List<StudentTeachEffectComment> comments = teachEffectCommentDao.getCommentByEffectId(studentTeachEffect.getId());
        if (CollectionUtils.isNotEmpty(comments)) {
            Set<Long> teacherIds = BaseUtils.getPropertiesList(comments, "teacherId");
            // Only the id and name columns are requested. Teacher ids with no matching user are
            // dropped, so the list can be shorter than the comment rows.
            List<User> users = userDao.getByIds(teacherIds, "id", "name");
            List<IdAndNameDto> idAndNamedtos = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(users)) {
                for (User user : users) {
                    IdAndNameDto idAndNameDto = new IdAndNameDto();
                    idAndNameDto.setId(user.getId());
                    idAndNameDto.setName(user.getName());
                    idAndNamedtos.add(idAndNameDto);
                }
            }
            dto.setTeachers(idAndNamedtos);
        }


        return dto;
    }

    /**
     * Soft delete: the record stays in storage with its deletion flag set, and its comment rows
     * are not touched.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public long delTeachEffect(long id) {
        StudentTeachEffect studentTeachEffect = teachEffectDao.getTeachEffectById(id);
        if (studentTeachEffect == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "测评为空");
        }
        studentTeachEffect.setIsDel(DeleteStatus.DELETED.getValue());
        studentTeachEffect.setUpdateTime(new Date());
        // The update is limited to these two columns, so no other stored field is overwritten.
        teachEffectDao.update(studentTeachEffect, "isDel", "updateTime");
        return studentTeachEffect.getId();
    }

    /**
     * Filters the student's assessments in memory and keeps only those of the HISTORY type.
     */
    @Transactional(readOnly = true)
    @Override
    public List<TeachEffectResp> getHistoryTeachEffectList(long studentId) {

        // An unknown student id is rejected before any assessments are loaded.
        Student student = studentDao.getStudentById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        List<StudentTeachEffect> studentTeachEffects = teachEffectDao.getTeachEffectsByStudent(studentId);
        List<TeachEffectResp> dtos = Lists.newArrayList();

        if (CollectionUtils.isEmpty(studentTeachEffects)) {
            return dtos;
        }

        for (StudentTeachEffect studentTeachEffect : studentTeachEffects) {
            TeachEffectResp dto = new TeachEffectResp();
            TeachEffectResp.toTeachEffectDto(studentTeachEffect, dto);
            dto.setTestTypeStr(TeachEffectType.get(dto.getTestType()).getLabel());
            // Any type code other than HISTORY is skipped.
            if (dto.getTestType().intValue() == TeachEffectType.HISTORY.getType()) {
                dtos.add(dto);
            }
        }
        return dtos;
    }

    /**
     * Returns the student's routine assessments, meaning every type except HISTORY and FINAL.
     */
    @Transactional(readOnly = true)
    @Override
    public List<TeachEffectResp> getTeachEffectList(long studentId) {

        Student student = studentDao.getStudentById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        List<StudentTeachEffect> studentTeachEffects = teachEffectDao.getTeachEffectsByStudent(studentId);

        List<TeachEffectResp> dtos = Lists.newArrayList();

        if (CollectionUtils.isEmpty(studentTeachEffects)) {
            return dtos;
        }

        for (StudentTeachEffect studentTeachEffect : studentTeachEffects) {
            TeachEffectResp dto = new TeachEffectResp();
            TeachEffectResp.toTeachEffectDto(studentTeachEffect, dto);
            // Unlike the history and final lists, this list tolerates unknown type codes by giving
            // them a null label.
            dto.setTestTypeStr(TeachEffectType.get(dto.getTestType().intValue()) == null ? null : TeachEffectType.get(dto.getTestType().intValue()).getLabel());
            // 历史和结课不算在这里面
            if (dto.getTestType().intValue() != TeachEffectType.HISTORY.getType() && dto.getTestType().intValue() != TeachEffectType.FINAL.getType()) {
                dtos.add(dto);
            }
        }
        return dtos;
    }

    /**
     * Keeps only the student's FINAL assessments, in the order the DAO returns them.
     */
    @Transactional(readOnly = true)
    @Override
    public List<TeachEffectResp> getFinalTeachEffectList(long studentId) {

        Student student = studentDao.getStudentById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }

        List<StudentTeachEffect> studentTeachEffects = teachEffectDao.getTeachEffectsByStudent(studentId);

        List<TeachEffectResp> dtos = Lists.newArrayList();

        if (CollectionUtils.isEmpty(studentTeachEffects)) {
            return dtos;
        }
        for (StudentTeachEffect studentTeachEffect : studentTeachEffects) {
            TeachEffectResp dto = new TeachEffectResp();
            TeachEffectResp.toTeachEffectDto(studentTeachEffect, dto);
            dto.setTestTypeStr(TeachEffectType.get(dto.getTestType()).getLabel());
            // 结课
            if (dto.getTestType().intValue() == TeachEffectType.FINAL.getType()) {
                dtos.add(dto);
            }
        }
        return dtos;
    }

    /**
     * Collects the teachers of every lesson linked to the student's class enrollments; any empty
     * step ends in an empty list.
     */
    @Transactional(readOnly = true)
    @Override
    public List<IdAndNameDto> getStudentTeacherList(long studentId) {
        // 小班 -> 小班课程 -> 老师

        List<EnrollStudentLesson> lessons = enrollStudentLessonDao.getClassStudentLesson(studentId, null, null);
        // Stays null when enrollments, detail ids or course details are missing; isEmpty treats
        // null as empty, so the method then returns an empty list.
        Set<Long> lessonIds = null;
        if (CollectionUtils.isNotEmpty(lessons)) {
            // Enrollments are reduced to distinct course-detail ids, which are loaded to reach
            // their lesson ids.
            Set<Long> courseDetailIds = BaseUtils.getPropertiesList(lessons, "classCourseDetailId");
            if (CollectionUtils.isNotEmpty(courseDetailIds)) {
                List<ClassCourseDetail> courseDetails = classCourseDetailDao.getByIds(courseDetailIds);
                if (CollectionUtils.isNotEmpty(courseDetails)) {
                    lessonIds = BaseUtils.getPropertiesList(courseDetails, "lessonId");
                }
            }
        }
        List<IdAndNameDto> dtos = Lists.newArrayList();
        if (CollectionUtils.isEmpty(lessonIds)) {
            return dtos;
        }

        // Teacher user ids are resolved from all of the collected lessons in a single query.
        List<Long> teacherIds = orgTeacherLessonDao.getUserIdsByLessonIds(lessonIds);
        if (CollectionUtils.isEmpty(teacherIds)) {
            return dtos;
        }

        // Ids with no matching user are left out of the result.
        List<User> users = userDao.getUsersByIds(teacherIds);
        if (CollectionUtils.isEmpty(users)) {
            return dtos;
        }

        for (User user : users) {
            IdAndNameDto dto = new IdAndNameDto();
            dto.setId(user.getId());
            dto.setName(user.getName());
            dtos.add(dto);
        }

        return dtos;
    }

    /**
     * Counts this teacher's comment rows that are still in the UNCOMMENT status, that is,
     * assessments awaiting this teacher's comment.
     */
    @Override
    public Integer getTeachEffectCountNoComment(long teacherId) {
        return teachEffectCommentDao.getCommentCountByTeacher(teacherId, CommentStatus.UNCOMMENT.getStatus());
    }

    /**
     * Builds one response per comment row, adding the teacher name and a status label.
     */
    @Override
    public List<TeachEffectCommentResp> getComments(long effectId) {
        List<TeachEffectCommentResp> dtos = Lists.newArrayList();
        List<StudentTeachEffectComment> effectComments = teachEffectCommentDao.getCommentByEffectId(effectId);
        if (CollectionUtils.isEmpty(effectComments)) {
            return dtos;
        }
        Set<Long> teacherIds = BaseUtils.getPropertiesList(effectComments, "teacherId");
        // Only id and name are fetched; the list is then indexed by id so each row can be matched
        // to its teacher.
        List<User> users = userDao.getByIds(teacherIds, "id", "name");
        Map<Long, User> userMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(users)) {
            userMap = BaseUtils.listToMap(users, "id");
        }

        for (StudentTeachEffectComment comment : effectComments) {
            TeachEffectCommentResp dto = new TeachEffectCommentResp();
            TeachEffectCommentResp.toDto(comment, dto);
            // A teacher with no matching user leaves teacherName unset instead of failing.
            User user = userMap.get(comment.getTeacherId());
            if (user != null) {
                dto.setTeacherName(user.getName());
            }

            // An unknown status code gives a null label.
            dto.setStatusStr(CommentStatus.get(comment.getStatus()) == null ? null : CommentStatus.get(comment.getStatus()).getLabel());
            dtos.add(dto);
        }

        return dtos;
    }

    /**
     * Checks run in a fixed order, and the first failure decides the message; the student lookup
     * runs last, after the cheap field checks.
     */
    private void doSaveBefore(TeachEffectBase dto) {
        if (StringUtils.isBlank(dto.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "名称不能为空");
        }
        if (dto.getTestType() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "测评类型不能为空");
        }
        // The type code must match a known TeachEffectType, so arbitrary integers are rejected
        // before saving.
        if (TeachEffectType.get(dto.getTestType()) == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "测评类型不存在");
        }
        // Total must be present, but its value is not range-checked here.
        if (dto.getTotal() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "总分不能为空");
        }
        if (dto.getStudentId() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员为空");
        }
        Student student = studentDao.getStudentById(dto.getStudentId());
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
    }

    /**
     * 将逗号分隔的id字符串转换为id的set集合
     */
    private Set<Long> transferIdFromIds(String ids) {
        // The string is split on commas before each piece is parsed.
        List<String> idStrSet = BaseUtils.strToList(ids, ",");
        Set<Long> idSet = Sets.newHashSet();
        try {
            // A single bad token, as in "4,x", aborts the whole parse, so no partial set is ever
            // returned. Collecting into a set makes the parallel order irrelevant.
            idSet = idStrSet.parallelStream().mapToLong(n -> Long.parseLong(n)).boxed().collect(Collectors.toSet());
        } catch (NumberFormatException e) {
            log.error("allocationTmkClue: ids is error, {}", ids);
            // The parse error becomes an illegal-request business error, which rolls back the
            // calling transaction.
            throw new BusinessException(WedoErrorCode.ILLEGAL_REQUEST, "集合不正确");
        }
        return idSet;
    }
}
