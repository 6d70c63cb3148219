/*
 * Manages sales clues stored as Student rows. It creates, edits, imports and reads them, moves
 * them between the TMK and CLUE statuses and the private, ocean and invalid clue types, and
 * assigns tmk, adviser and market users to them. Most batch operations follow one path:
 * transferIdFromIds parses the comma-separated ids, a count query and checkUserDoCluePermission
 * vet the batch, the Student rows are loaded, one StudentComment per clue is built (allocations
 * also get an op record and a notification through sendInternalMsg), and ClueDao persists the
 * change. The operator comes from LoginUtil, so these methods expect a logged-in request context.
 * Automatic assignment picks an AutoAllocClue record through getAutoAllocClue and stamps its
 * allocTime.
 */
package com.ixtavan.wedo.biz.student.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.student.dto.ClueImportReqDto;
import com.ixtavan.wedo.biz.student.dto.ClueTitleReqDto;
import com.ixtavan.wedo.biz.student.service.ClueService;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.AllocationType;
import com.ixtavan.wedo.common.enums.AutoAllocClueType;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.ConsultStatus;
import com.ixtavan.wedo.common.enums.DataStatusType;
import com.ixtavan.wedo.common.enums.FollowType;
import com.ixtavan.wedo.common.enums.FromTmkStatus;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.OceanClueType;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.StudyPhase;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.dal.student.dao.ClueDao;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.ixtavan.wedo.dal.system.dao.AutoAllocClueDao;
import com.ixtavan.wedo.dal.system.dao.BackLogDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.AutoAllocClue;
import com.ixtavan.wedo.dal.system.po.BackLog;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.dao.UserSchoolDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.common.service.UserCommonService;
import com.ixtavan.wedo.sal.message.service.MessageSendService;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
import com.ixtavan.wedo.sal.student.dto.ClueAddReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueListReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueListResponseDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;
import com.ixtavan.wedo.sal.student.service.StudentCommonService;
import com.ixtavan.wedo.sal.system.dto.CRMSystemRuleAddDto;
import com.ixtavan.wedo.sal.system.service.SystemRuleService;
import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean. Methods marked rollbackFor = Exception.class undo every write of the call
 * when any exception escapes, including a BusinessException thrown after comments were already
 * saved.
 */
@Service
public class ClueServiceImpl implements ClueService {
    private static final Logger log = LoggerFactory.getLogger(ClueServiceImpl.class);
    @Autowired
    private ClueDao clueDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private UserCommonService userCommonService;
    @Autowired
    private SchoolDao schoolDao;
    @Autowired
    private UserSchoolDao userSchoolDao;
    @Autowired
    private SubjectDao subjectDao;
    @Autowired
    private AutoAllocClueDao autoAllocClueDao;
    @Autowired
    private BackLogDao backLogDao;
    @Autowired
    private SystemRuleService systemRuleService;
    @Resource
    private StudentCommonService studentCommonService;
    @Resource
    private OpRecordService opRecordService;
    @Resource
    private MessageSendService messageSenderService;
    @Autowired
    private StudentCommentDao studentCommentDao;

    /**
     * Creates a clue from the dto and decides its owner in this order. An adviser creator keeps it
     * privately. Manual allocation parks it in the ocean pool. Automatic allocation gives it to a
     * matching adviser, or parks it in the ocean pool when none qualifies. The comment, op record
     * and notification follow the insert and cannot undo it, because their failures are caught.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public long addClueInfo(BaseLoginUser user, ClueAddReqDto dto) {
        // saveBefore runs on the dto before any of its fields are copied into the new Student.
        studentCommonService.saveBefore(dto);

        // A missing allocation type and an unrecognised one are rejected separately. The second
        // check treats a null result from AllocationType.get as unknown.
        if (dto.getAllocationType() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择分配方式");
        }
        if (AllocationType.get(dto.getAllocationType()) == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "分配方式不存在");
        }
        Student student = new Student();
        ClueAddReqDto.toStudent(dto, student);
        student.setCreatorId(user.getUserId());
        student.setCreateTime(new Date());
        // The creator is also recorded as the clue's market user.
        student.setMarketId(user.getUserId());
        student.setUpdateTime(new Date());

        // send msg
        Long receiveId = 0L;
        MessageBizType bizType = null;

        // This branch wins over dto.getAllocationType(): an adviser always gets their own clue as
        // a private CLUE, and only non-advisers reach the manual or automatic choice.
        if (userCommonService.isRoleTypeUser(user.getUserId(), RoleType.ADVISER.getName())) {
            student.setClueType(ClueType.PRIVATE.getType());
            student.setStatus(ClueStatus.CLUE.getStatus());
            student.setAdviserId(user.getUserId());
            student.setAdviserAllocateTime(new Date());
            // send msg
            bizType = MessageBizType.ADD_CLUE_ALLOT_MYSELF;
            receiveId = user.getUserId();
        } else if (dto.getAllocationType() == AllocationType.MANUAL.getType()) {
            student.setClueType(ClueType.OCEAN.getType());
            student.setOceanClueType(OceanClueType.ALLOCATING.getType());
            student.setStatus(ClueStatus.CLUE.getStatus());
        } else {
            // Looks for an adviser record matching the dto's channel and school. When none
            // qualifies, the clue falls back to the same ocean ALLOCATING state as manual
            // allocation instead of failing.
            AutoAllocClue autoAllocClue = getAutoAllocClue(AutoAllocClueType.Adviser.getType(), dto.getChannelType(),
                    dto.getSchoolId());
            if (autoAllocClue == null) {
                student.setClueType(ClueType.OCEAN.getType());
                student.setOceanClueType(OceanClueType.ALLOCATING.getType());
                student.setStatus(ClueStatus.CLUE.getStatus());
            } else {
                student.setClueType(ClueType.PRIVATE.getType());
                student.setStatus(ClueStatus.CLUE.getStatus());
                student.setAdviserId(autoAllocClue.getUserId());
                student.setAdviserAllocateTime(new Date());
                // allocTime holds a System.nanoTime() value, a monotonic counter rather than
                // wall-clock time. Only that one column of the record is written back.
                autoAllocClue.setAllocTime(System.nanoTime());

                // send msg
                bizType = MessageBizType.AUTO_ALLOT_CLUE;
                receiveId = autoAllocClue.getUserId();

                autoAllocClueDao.update(autoAllocClue, "allocTime");
            }
        }
        student.setUpdateTime(new Date());
        // The id read from the Student after save is used for the comment, the op record and the
        // return value.
        clueDao.save(student);

        // The comment, op record and notification share one try block. A failure in any of them is
        // only logged, so the clue insert still commits, and a failure early in the block skips
        // the steps after it.
        try {
            // add comment
            String comment = "【" + user.getUserName() + "】 添加线索 【" + student.getName() + "】";
            studentCommentDao.save(newStudentComment(student.getId(), comment));
            addOpRecord(student.getId(), OpRecordType.ADD_CLUE, comment);

            // send msg
            if (bizType != null && receiveId > 0) {
                // The bizType content is used as a format string that receives the clue's name and
                // then its mobile number.
                String content = String.format(bizType.getContent(), student.getName(), student.getMobile());
                messageSenderService.createNotifyMessage(Lists.newArrayList(receiveId), content, bizType,
                        bizType.getUrl());
            }
        } catch (Exception e) {
            log.warn("send msg/add oprecord/send wechat msg failed, e:{}", ExceptionUtils.getStackTrace(e));
        }

        return student.getId();
    }

    /**
     * Builds an unsaved follow-up comment of type OTHERS that is not deleted, not a milestone and
     * not flagged for WeChat sending. The author id is -1 rather than the operator, so callers
     * embed the operator's name in the content text. Blank storage and audio fields and a zero
     * talk duration fill the remaining columns. Callers save it themselves, either alone or in
     * batches through saveAll.
     */
    StudentComment newStudentComment(Long studentId, String content) {
        StudentComment studentComment = new StudentComment();
        Date now = new Date();
        studentComment.setContent(content);
        studentComment.setCreateTime(now);
        studentComment.setFollowType(FollowType.OTHERS.getType());
        studentComment.setIsDel(DeleteStatus.NORMAL.getValue());
        studentComment.setIsMilestone(BizConf.FALSE);
        studentComment.setIsSendWechat(BizConf.FALSE);
        studentComment.setStorageIds("");
        studentComment.setStudentId(studentId);
        studentComment.setTalkDuration(0L);
        studentComment.setUserId(NumberUtils.LONG_MINUS_ONE);
        studentComment.setAudioIds("");
        studentComment.setAudioUrl("");
        return studentComment;
    }

    /**
     * Writes an operation log entry attributed to the current login user. Any exception, whether
     * from reading the login user or from writing the record, is caught and logged with only the
     * id and content. An op-record failure therefore never aborts the operation that asked for it.
     */
    void addOpRecord(Long id, OpRecordType opType, String content) {
        try {
            BaseLoginUser user = LoginUtil.getCurrentUser();
            IdAndNameDto opUser = new IdAndNameDto(user.getUserId(), user.getUserName());
            opRecordService.addOpRecord(id, opType, content, opUser);
        } catch (Exception e) {
            log.warn("addOpRecord failed, id:{}, content:{}", id, content);
        }
    }

    /**
     * Updates an existing clue after checking, in order, that the operator is a normal user, the
     * dto names a clue, the clue exists, its status equals the expected clueStatus, and the
     * operator may act on it. A full update is then written, followed by an edit comment. Because
     * any exception rolls back, an intermediary comment saved earlier in the call is discarded if
     * the permission check after it throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public long editClueInfo(StudentBaseDto dto, int clueStatus, int clueType) {
        BaseLoginUser loginUser = LoginUtil.getCurrentUser();
        // The operator is reloaded through getNormalUserById, and a null result rejects the
        // request before the dto is touched.
        User user = userDao.getNormalUserById(loginUser.getUserId());
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户不合法");
        }
        studentCommonService.saveBefore(dto);

        if (dto.getId() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择线索");
        }
        Student student = clueDao.getClueById(dto.getId());
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
        }
        // The caller supplies the acceptable status, so one method serves TMK and CLUE edits
        // alike. For example, editing with the CLUE status a clue that is still in TMK status is
        // rejected.
        if (student.getStatus() != clueStatus) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索状态不正确");
        }

        // The intermediary comment is written only when recommending is on, an intermediary is
        // flagged, the given name is non-blank and it differs from the stored one. Re-saving the
        // same name therefore adds no comment. The name is set on the entity first because
        // addStudentComment reads it from there.
        if (dto.getCanRecommend() == BizConf.TRUE && dto.getHasIntermediary() == BizConf.TRUE
                && StringUtils.isNotBlank(dto.getIntermediaryName())
                && !dto.getIntermediaryName().equals(student.getIntermediaryName())) {
            student.setIntermediaryName(dto.getIntermediaryName());
            addStudentComment(student);
        }

        // check permission
        checkUserDoCluePermission(user, student, loginUser.getPermissions());

        // The dto is copied onto the loaded entity only after the intermediary comparison, which
        // therefore ran against the values as loaded.
        ClueAddReqDto.toStudent(dto, student);
        student.setUpdateTime(new Date());
        clueDao.update(student, true);

        // add comment
        String comment = "【" + loginUser.getUserName() + "】 编辑线索 【" + student.getName() + "】";
        studentCommentDao.save(newStudentComment(student.getId(), comment));

        return student.getId();
    }

    /**
     * Saves a comment naming the current user, the clue and the intermediaryName currently set on
     * the entity. It must run after that name has been assigned.
     */
    void addStudentComment(Student student) {
        String userName = LoginUtil.getCurrentUser().getUserName();
        String comment = "【" + userName + "】推荐线索【" + student.getName() + "】到中介【"
                + student.getIntermediaryName() + "】";
        studentCommentDao.save(newStudentComment(student.getId(), comment));
    }

    /**
     * Builds the detail view. It copies the clue into a ClueListResponseDto, then turns the
     * creator, tmk, adviser, school and subject ids into names, leaving a name null when its
     * lookup finds nothing. Finally it fills the follow-up figures from the CRM rule. A missing
     * clue is rejected.
     */
    @Override
    @Transactional(readOnly = true)
    public ClueListResponseDto detailClueInfo(long id) {
        Student student = clueDao.getClueById(id);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
        }
        ClueListResponseDto clueTmkResponseDto = new ClueListResponseDto();
        ClueListResponseDto.toDto(student, clueTmkResponseDto);
        // Only the name column is requested for each user and for the school.
        User creatorName = userDao.getUserById(student.getCreatorId(), "name");
        User tmkUser = userDao.getUserById(student.getTmkId(), "name");
        User adviser = userDao.getUserById(student.getAdviserId(), "name");
        School school = schoolDao.querySchoolById(student.getSchoolId(), "name");
        Subject subject = subjectDao.getSujectById(student.getSubjectId());
        clueTmkResponseDto.setCreatorName(creatorName == null ? null : creatorName.getName());
        clueTmkResponseDto.setTmkName(tmkUser == null ? null : tmkUser.getName());
        clueTmkResponseDto.setAdviserName(adviser == null ? null : adviser.getName());
        clueTmkResponseDto.setSchoolName(school == null ? null : school.getName());
        clueTmkResponseDto.setSubjectName(subject == null ? null : subject.getName());
        // getCrmRule yields null when the rule cannot be read, and fillLastFollowDate then leaves
        // leftFollowDate at -1.
        CRMSystemRuleAddDto crmRule = getCrmRule();
        fillLastFollowDate(clueTmkResponseDto, crmRule);
        return clueTmkResponseDto;
    }

    /**
     * Computes how long the clue has been held and how much of the CRM follow window is left. The
     * start is the tmk allocation time for TMK-status clues and the adviser allocation time for
     * CLUE-status clues. A missing or non-positive time, or any other status, starts the count at
     * now, so followedDate comes out as the difference between now and itself.
     */
    void fillLastFollowDate(ClueListResponseDto clue, CRMSystemRuleAddDto crmRule) {
        Date now = new Date();
        Long allocateTime = now.getTime();
        if (clue.getClueStatus() == ClueStatus.TMK.getStatus()) {
            if (clue.getTmkAllocateTime() != null && clue.getTmkAllocateTime() > 0L) {
                allocateTime = clue.getTmkAllocateTime();
            }
        } else if (clue.getClueStatus() == ClueStatus.CLUE.getStatus()) {
            if (clue.getAdviserAllocateTime() != null && clue.getAdviserAllocateTime() > 0L) {
                allocateTime = clue.getAdviserAllocateTime();
            }
        }

        // The difference is whatever DateUtil.getDateDiff reports between the start and now.
        // Trace: with maxCCFollowTime 7 and followedDate 3, leftFollowDate becomes 4. With
        // followedDate 7 or more the difference is not positive, so it stays -1.
        int followedDate = DateUtil.getDateDiff(new Date(allocateTime), now);
        clue.setFollowedDate(followedDate);
        // -1 remains when there is no rule, the rule has no maxCCFollowTime, or no time is left.
        clue.setLeftFollowDate(-1);

        if (crmRule != null && crmRule.getMaxCCFollowTime() != null
                && (crmRule.getMaxCCFollowTime() - followedDate) > 0) {
            clue.setLeftFollowDate(crmRule.getMaxCCFollowTime() - followedDate);
        }
    }

    /**
     * Reads the CRM system rule but logs and swallows any failure, returning null. Callers can
     * still build their view without the rule.
     */
    CRMSystemRuleAddDto getCrmRule() {
        CRMSystemRuleAddDto rule = null;
        try {
            rule = systemRuleService.getCRMSystemRule();
        } catch (Exception e) {
            log.error("获取crm规则失败", e);
        }
        return rule;
    }

    /**
     * Assembles the clue header. It copies basic fields and adds labels looked up from the gender,
     * channel and data-status enums, resolves school and subject names, and gives the petition
     * time and the next reminder as epoch milliseconds. Private CLUE clues also get their
     * remaining follow time. Unknown enum codes leave the gender and channel labels null and the
     * data-status label unset. A missing clue is rejected.
     */
    @Override
    @Transactional(readOnly = true)
    public ClueTitleReqDto titleClueInfo(long id) {
        Student student = clueDao.getClueById(id);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
        }
        ClueTitleReqDto clueTitleReqDto = new ClueTitleReqDto();
        clueTitleReqDto.setId(student.getId());
        clueTitleReqDto.setName(student.getName());
        clueTitleReqDto.setMobile(student.getMobile());
        clueTitleReqDto.setGender(student.getGender());
        clueTitleReqDto
                .setGenderStr(GenderType.get(student.getGender()) == null ? null : GenderType.get(student.getGender())
                        .getLabel());
        clueTitleReqDto.setChannelType(student.getChannelType());
        clueTitleReqDto.setChannelTypeStr(ChannelType.get(student.getChannelType()) == null ? null : ChannelType.get(
                student.getChannelType()).getLabel());
        clueTitleReqDto.setSchoolId(student.getSchoolId());
        School school = schoolDao.querySchoolById(student.getSchoolId(), "name");
        clueTitleReqDto.setSchoolName(school == null ? null : school.getName());
        clueTitleReqDto.setPurposerCountry(student.getPurposerCountry());
        clueTitleReqDto.setSubjectId(student.getSubjectId());
        Subject subject = subjectDao.getSujectById(student.getSubjectId());
        clueTitleReqDto.setSubjectName(subject == null ? null : subject.getName());

        // Date.getTime gives epoch milliseconds, and 0 stands for "no petition time".
        clueTitleReqDto.setPetitionTime(student.getPetitionTime() == null ? 0 : student.getPetitionTime().getTime());
        clueTitleReqDto.setStatus(student.getStatus());
        clueTitleReqDto.setClueType(student.getClueType());
        clueTitleReqDto.setOceanClueType(student.getOceanClueType());
        clueTitleReqDto.setOneCourseAccount(student.getOneCourseAccount());
        clueTitleReqDto.setConsultStatus(student.getConsultStatus());
        clueTitleReqDto.setStudyPhase(student.getStudyPhase());

        clueTitleReqDto.setDataStatus(student.getDataStatus());
        DataStatusType dataStatusType = DataStatusType.get(student.getDataStatus());
        if (dataStatusType != null) {
            clueTitleReqDto.setDataStatusStr(dataStatusType.getLabel());
        }
        // Remaining follow time is computed only for private clues in CLUE status. With a rule
        // that has a limit, lastFollowDate is set only when computeLastFollowTime returns a
        // positive value; otherwise the field keeps its default. Without a rule or limit it is set
        // to -1. Any exception is logged so the header is still returned.
        if (student.getClueType() == ClueType.PRIVATE.getType()
                && student.getStatus() == ClueStatus.CLUE.getStatus()) {
            try {
                CRMSystemRuleAddDto rule = systemRuleService.getCRMSystemRule();
                if (rule != null && rule.getMaxCCFollowTime() != null) {
                    int lastFollowDate = studentCommonService.computeLastFollowTime(rule.getMaxCCFollowTime(), student);
                    if (lastFollowDate > 0) {
                        clueTitleReqDto.setLastFollowDate(lastFollowDate);
                    }
                } else {
                    clueTitleReqDto.setLastFollowDate(-1);
                }
            } catch (Exception e) {
                log.error("计算剩余跟进时间失败", e);
            }
        }

        // The most recent back log found for this clue supplies nextRemindTime as its expiry in
        // epoch milliseconds. The value is 0 when there is no back log or it has no expiry.
        BackLog task = backLogDao.getRecentBackLog(1, id);
        Date expirtTime = task == null ? null : task.getExpireTime();
        clueTitleReqDto.setNextRemindTime(expirtTime == null ? 0 : expirtTime.getTime());
        return clueTitleReqDto;
    }


    /**
     * Lists TMK-status clues of the requested clue type, scoped by the operator's permissions. For
     * private, ocean and invalid types, an operator lacking that type's TMK ALL permission is
     * limited to their own id plus their subordinates' ids. The adviser, user-school and school
     * filters are cleared whatever the caller sent. checkClueOrStudentRepeat runs on the page only
     * when checkRepeat is set.
     */
    @Override
    @Transactional(readOnly = true)
    public List<StudentListResponseDto> getClueTmkList(ClueListReqDto dto, boolean checkRepeat, PageDto page) {
        BaseLoginUser user = LoginUtil.getCurrentUser();
        Set<Long> userIds = Sets.newHashSet();

        // 私海
        if (dto.getClueType() == ClueType.PRIVATE.getType()
                && !user.getPermissions().contains(PermissionCode.TMK_MY_ALL.getName())) {
            // 下属id集合
            List<User> users = userCommonService.getSubordinateList(user.getUserId());
            if (CollectionUtils.isNotEmpty(users)) {
                // The subordinate ids replace the set, and the operator's own id is then added.
                // For example, operator 20 with subordinates 21 and 22 yields {20, 21, 22}, and an
                // operator with no subordinates yields {20}.
                userIds = BaseUtils.getPropertiesList(users, "id");
            }
            userIds.add(user.getUserId());
        }

        // 公海
        if (dto.getClueType() == ClueType.OCEAN.getType()
                && !user.getPermissions().contains(PermissionCode.TMK_OCEAN_ALL.getName())) {
            // 下属id集合
            List<User> users = userCommonService.getSubordinateList(user.getUserId());
            if (CollectionUtils.isNotEmpty(users)) {
                userIds = BaseUtils.getPropertiesList(users, "id");
            }
            userIds.add(user.getUserId());
        }

        // 无效TMK线索
        if (dto.getClueType() == ClueType.INVALID.getType()
                && !user.getPermissions().contains(PermissionCode.TMK_INVALID_ALL.getName())) {
            // 下属id集合
            List<User> users = userCommonService.getSubordinateList(user.getUserId());
            if (CollectionUtils.isNotEmpty(users)) {
                userIds = BaseUtils.getPropertiesList(users, "id");
            }
            userIds.add(user.getUserId());
        }
        // When the operator holds the relevant ALL permission, or the clue type matches none of
        // the three blocks, userIds is the empty set built above rather than null.
        dto.setUserIds(userIds);
        dto.setClueType(dto.getClueType());
        // The status filter is forced to TMK whatever the caller set.
        dto.setStatus(ClueStatus.TMK.getStatus());
        dto.setAdviserId(null);
        dto.setUserSchoolIds(null);
        dto.setSchoolId(null);

        List<StudentListResponseDto> dtos = studentCommonService.getClueListByParams(dto, page);
        if (checkRepeat) {
            studentCommonService.checkClueOrStudentRepeat(dtos);
        }
        return dtos;
    }

    /**
     * Lists CLUE-status clues for the requested clue type, with the tmk and user-school filters
     * reset first. A private list is unrestricted (userIds null) with CLUE_MY_ALL, and otherwise
     * limited to the operator and subordinates. Ocean lists, and every other clue type treated as
     * invalid, have three tiers: ALL means unrestricted, SCHOOL adds the operator's school ids to
     * the own-plus-subordinate ids, and no scope permission means own-plus-subordinate ids only.
     */
    @Override
    @Transactional(readOnly = true)
    public List<StudentListResponseDto> getClueCCList(ClueListReqDto dto, boolean checkRepeat, PageDto page) {
        BaseLoginUser user = LoginUtil.getCurrentUser();
        List<StudentListResponseDto> dtos = Lists.newArrayList();
        dto.setStatus(ClueStatus.CLUE.getStatus());
        dto.setTmkId(null);
        dto.setUserSchoolIds(null);
        Set<Long> userIds = Sets.newHashSet();
        // 私海
        if (dto.getClueType() == ClueType.PRIVATE.getType()) {
            if (!user.getPermissions().contains(PermissionCode.CLUE_MY_ALL.getName())) {
                List<User> users = userCommonService.getSubordinateList(user.getUserId());
                if (CollectionUtils.isNotEmpty(users)) {
                    userIds = BaseUtils.getPropertiesList(users, "id");
                }
                userIds.add(user.getUserId());
                dto.setUserIds(userIds);
            } else {
                dto.setUserIds(null);
            }
            // 公海
        } else if (dto.getClueType() == ClueType.OCEAN.getType()) {
            if (user.getPermissions().contains(PermissionCode.CLUE_OCEAN_ALL.getName())) {
                dto.setUserIds(null);
            } else if (user.getPermissions().contains(PermissionCode.CLUE_OCEAN_SCHOOL.getName())) {
                // With school scope, both the operator's school ids and the own-plus-subordinate
                // ids go into the query. getClueListByParams decides how the two filters combine.
                dto.setUserSchoolIds(userSchoolDao.getSchoolIdsByUserId(user.getUserId()));

                List<User> users = userCommonService.getSubordinateList(user.getUserId());
                if (CollectionUtils.isNotEmpty(users)) {
                    userIds = BaseUtils.getPropertiesList(users, "id");
                }
                userIds.add(user.getUserId());
                dto.setUserIds(userIds);
            } else {
                List<User> users = userCommonService.getSubordinateList(user.getUserId());
                if (CollectionUtils.isNotEmpty(users)) {
                    userIds = BaseUtils.getPropertiesList(users, "id");
                }
                userIds.add(user.getUserId());
                dto.setUserIds(userIds);
            }
            // 无效线索
        } else {
            if (user.getPermissions().contains(PermissionCode.CLUE_INVALID_ALL.getName())) {
                dto.setUserIds(null);
            } else if (user.getPermissions().contains(PermissionCode.CLUE_INVALID_SCHOOL.getName())) {
                dto.setUserSchoolIds(userSchoolDao.getSchoolIdsByUserId(user.getUserId()));

                List<User> users = userCommonService.getSubordinateList(user.getUserId());
                if (CollectionUtils.isNotEmpty(users)) {
                    userIds = BaseUtils.getPropertiesList(users, "id");
                }
                userIds.add(user.getUserId());
                dto.setUserIds(userIds);
            } else {
                List<User> users = userCommonService.getSubordinateList(user.getUserId());
                if (CollectionUtils.isNotEmpty(users)) {
                    userIds = BaseUtils.getPropertiesList(users, "id");
                }
                userIds.add(user.getUserId());
                dto.setUserIds(userIds);
            }
        }
        dtos = studentCommonService.getClueListByParams(dto, page);
        if (checkRepeat) {
            studentCommonService.checkClueOrStudentRepeat(dtos);
        }
        return dtos;
    }

    /**
     * Returns clues for a comma-separated id list. Blank input gives an empty list without
     * touching the database, and duplicate ids collapse in the set. An entry that is not a number
     * makes Long.parseLong throw NumberFormatException, which propagates as is rather than as a
     * BusinessException. Ids with no row are simply absent from the result, and if none match an
     * empty list is returned.
     */
    @Override
    @Transactional(readOnly = true)
    public List<StudentListResponseDto> getClueListByIds(String ids, boolean checkRepeat) {
        if (StringUtils.isBlank(ids)) {
            return Lists.newArrayList();
        }

        Set<Long> clueIds = Sets.newHashSet();
        if (StringUtils.isNoneBlank(ids)) {
            String[] clueIdsStr = ids.split(",");
            for (String idStr : clueIdsStr) {
                clueIds.add(Long.parseLong(idStr));
            }
        }
        List<Student> students = clueDao.getByIds(clueIds);
        if (CollectionUtils.isEmpty(students)) {
            return Lists.newArrayList();
        }

        // wrapResult converts the entities into list rows before the optional repeat check marks
        // them.
        List<StudentListResponseDto> dtos = studentCommonService.wrapResult(students);
        if (checkRepeat) {
            studentCommonService.checkClueOrStudentRepeat(dtos);
        }
        return dtos;
    }

    /**
     * Marks private TMK clues invalid with the given reason and writes one comment per clue
     * quoting that reason. No op record or notification is produced.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setInvalidTmkClue(String ids, String invalidReason) {
        Set<Long> idSet = transferIdFromIds(ids);
        // The count check requires every distinct id to be a private TMK clue. For ids "4,9,9" the
        // set is {4, 9}, so the DAO must count 2. An id that is missing, in the ocean pool or in
        // CLUE status lowers the count and rejects the whole batch before any write.
        int count = clueDao.getClueCountByIds(idSet, ClueStatus.TMK.getStatus(), ClueType.PRIVATE.getType());
        if (count != idSet.size()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索错误");
        }
        // Per-clue permission is checked after the count check and before the update. Any clue
        // that fails aborts the batch.
        checkUserDoCluePermission(idSet, null);
        clueDao.setTmkClueInvalidClue(idSet, invalidReason);

        // transferIdFromIds already guarantees a non-empty set. The rows are re-read after the
        // update, so the comments use the updated records.
        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            BaseLoginUser user = LoginUtil.getCurrentUser();
            List<StudentComment> studentComments = Lists.newArrayList();
            for (Student student : students) {
                String comment = "【" + user.getUserName() + "】 设置TMK线索为无效 【" + student.getName() + "】,无效原因：【"
                        + invalidReason + "】";
                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);
            }
            studentCommentDao.saveAll(studentComments);

            // 没有消息提醒
        }
    }

    /**
     * Same flow as setInvalidTmkClue, but for private clues in CLUE status, with different comment
     * wording.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setInvalidCCClue(String ids, String invalidReason) {
        Set<Long> idSet = transferIdFromIds(ids);
        int count = clueDao.getClueCountByIds(idSet, ClueStatus.CLUE.getStatus(), ClueType.PRIVATE.getType());
        if (count != idSet.size()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索错误");
        }
        checkUserDoCluePermission(idSet, null);
        clueDao.setCCClueInvalidClue(idSet, invalidReason);

        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            BaseLoginUser user = LoginUtil.getCurrentUser();
            List<StudentComment> studentComments = Lists.newArrayList();
            for (Student student : students) {
                String comment = "【" + user.getUserName() + "】 设置销售线索为无效 【" + student.getName() + "】,无效原因：【"
                        + invalidReason + "】";
                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);
            }
            studentCommentDao.saveAll(studentComments);
        }
    }

    /**
     * Restores invalid TMK clues to the operator, who must hold the TMK role. Every distinct id
     * must be a TMK-status clue of the invalid type, and the operator must pass the per-clue
     * permission check. The operator's id goes to the DAO, and one comment per clue follows.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setValidTmkClue(String ids) {
        BaseLoginUser user = LoginUtil.getCurrentUser();
        if (!userCommonService.isRoleTypeUser(user.getUserId(), RoleType.TMK.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "非TMK，不能执行此操作");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        int count = clueDao.getClueCountByIds(idSet, ClueStatus.TMK.getStatus(), ClueType.INVALID.getType());
        if (count != idSet.size()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索错误");
        }
        checkUserDoCluePermission(idSet, null);
        clueDao.setValidTmkClue(idSet, user.getUserId());

        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            List<StudentComment> studentComments = Lists.newArrayList();
            for (Student student : students) {
                String comment = "【" + user.getUserName() + "】 设置TMK线索 【" + student.getName() + "】为有效";
                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);
            }
            studentCommentDao.saveAll(studentComments);
        }

        // 没有消息提醒
    }

    /**
     * Restores invalid CLUE-status clues. The operator must hold the TMK or adviser role, every id
     * must match the count check, and each clue must pass the permission check.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setValidCCClue(String ids) {
        BaseLoginUser user = LoginUtil.getCurrentUser();
        if (!userCommonService.isRoleTypeUser(user.getUserId(), RoleType.TMK.getName())
                && !userCommonService.isRoleTypeUser(user.getUserId(), RoleType.ADVISER.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "非TMK或者课程顾问，不能执行此操作");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        int count = clueDao.getClueCountByIds(idSet, ClueStatus.CLUE.getStatus(), ClueType.INVALID.getType());
        if (count != idSet.size()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索错误");
        }
        checkUserDoCluePermission(idSet, null);
        // The role is tested again because the guard above only proved that one of the two is
        // held. A user with both roles takes the adviser path, and the two DAO calls differ only
        // in which role receives the clues.
        if (userCommonService.isRoleTypeUser(user.getUserId(), RoleType.ADVISER.getName())) {
            clueDao.setValidCCClueToAdviser(idSet, user.getUserId());
        } else if (userCommonService.isRoleTypeUser(user.getUserId(), RoleType.TMK.getName())) {
            clueDao.setValidCCClueToTmk(idSet, user.getUserId());
        }

        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            List<StudentComment> studentComments = Lists.newArrayList();
            for (Student student : students) {
                String comment = "【" + user.getUserName() + "】 设置销售线索 【" + student.getName() + "】为有效";
                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);
            }
            studentCommentDao.saveAll(studentComments);
        }
        // 无消息提醒
    }

    /**
     * Reassigns clues to a TMK user. The target must exist and hold the TMK role before the ids
     * are even parsed. Each clue gets a comment that names the previous tmk when one is known,
     * plus an op record and an ALLOT_CLUE_TO_TMK_AGAIN notification. All comments are saved in one
     * batch before the DAO applies the new tmk.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void allocationTmkClue(String ids, long userId) {
        User user = userDao.getUserById(userId);
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "电销席位不存在");
        }

        if (!userCommonService.isRoleTypeUser(user.getId(), RoleType.TMK.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户非电销人员");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        checkUserDoCluePermission(idSet, null);

        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            List<StudentComment> studentComments = Lists.newArrayList();
            String comment = "";

            // for add comment and send msg
            Set<Long> tmkId = BaseUtils.getPropertiesList(students, "tmkId");
            List<User> users = userDao.getByIds(tmkId, "id", "name");
            Map<Long, User> cache = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(users)) {
                cache = BaseUtils.listToMap(users, "id");
            }

            // Each Student still holds its pre-allocation ids at this point. sendInternalMsg
            // therefore notifies the previous tmk, market, adviser and assistant, as well as the
            // operator and the new tmk.
            for (Student student : students) {
                if (student.getTmkId() > 0L && cache.containsKey(student.getTmkId())) {
                    comment = "【" + currUser.getUserName() + "】 将TMK线索 【" + student.getName() + "】由【"
                            + cache.get(student.getTmkId()).getName() + "】分配给【" + user.getName() + "】";

                    // 站内信通知
                    sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                            MessageBizType.ALLOT_CLUE_TO_TMK_AGAIN, comment);
                } else {
                    // Both branches send the same message type; only the comment text differs.
                    comment = "【" + currUser.getUserName() + "】 将TMK线索 【" + student.getName() + "】分配给【"
                            + user.getName() + "】";

                    // 站内信通知
                    sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                            MessageBizType.ALLOT_CLUE_TO_TMK_AGAIN, comment);
                }
                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);
            }

            // add comment
            studentCommentDao.saveAll(studentComments);

            // allot clue
            clueDao.allocationTmkClue(idSet, user.getId());
        }
    }

    /**
     * Writes an op record and a notification for one clue. The switch maps the message type to an
     * op record type, and any type not listed returns at once with neither written. Recipients are
     * the given set plus the clue's tmk, market, adviser and assistant ids when positive. The set
     * removes duplicates, for example an operator who is also the clue's adviser. The passed set
     * is modified in place. Any exception is logged without details and never reaches the caller.
     */
    void sendInternalMsg(Set<Long> recvIds, Student student, MessageBizType bizType, String content) {
        try {
            // add op record
            switch (bizType) {
            case GET_CLUE_FROM_PUB_POOL:
                addOpRecord(student.getId(), OpRecordType.GET_CLUE_FROM_POOL, content);
                break;
            case ALLOT_CLUE_TO_TMK_AGAIN:
                addOpRecord(student.getId(), OpRecordType.ALLOC_CLUE_BY_HAND, content);
                break;
            case ALLOT_CLUE_TO_CC_AGAIN:
                addOpRecord(student.getId(), OpRecordType.ALLOC_CLUE_BY_HAND, content);
                break;
            case ALLOT_STUDENT_TO_ASSITANT_AGAIN:
                addOpRecord(student.getId(), OpRecordType.ALLOC_STUDENT_BY_HAND, content);
                break;
            case TMK_TRANSFER_CLUE_TO_CC:
                addOpRecord(student.getId(), OpRecordType.TRANSFORM_CLUE, content);
                break;
            case ALLOT_CLUE_TO_MARKET:
                addOpRecord(student.getId(), OpRecordType.ALLOC_CLUE_BY_HAND, content);
                break;
            case CC_RETURN_CLUE_TO_TMK:
                addOpRecord(student.getId(), OpRecordType.TRANSFORM_CLUE, content);
                break;
            default:
                return;
            }

            // send msg to
            if (student.getTmkId() > 0L) {
                recvIds.add(student.getTmkId());
            }
            if (student.getMarketId() > 0L) {
                recvIds.add(student.getMarketId());
            }
            if (student.getAdviserId() > 0L) {
                recvIds.add(student.getAdviserId());
            }
            if (student.getAssistantId() > 0L) {
                recvIds.add(student.getAssistantId());
            }
            messageSenderService.createNotifyMessage(recvIds, content, bizType, bizType.getUrl());
        } catch (Exception e) {
            log.warn("send alloc clue to tmk failed, ");
        }
    }

    /**
     * Reassigns clues to an adviser, following the same steps as allocationTmkClue. The target
     * must hold the adviser role, the previous adviser named in the comment comes from adviserId,
     * and the notification type is ALLOT_CLUE_TO_CC_AGAIN. Comments are saved before the DAO
     * applies the new adviser.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void allocationCCClueToAdviser(String ids, long userId) {
        User user = userDao.getUserById(userId);
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "课程顾问不存在");
        }

        if (!userCommonService.isRoleTypeUser(user.getId(), RoleType.ADVISER.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户非课程顾问");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        checkUserDoCluePermission(idSet, null);

        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            List<StudentComment> studentComments = Lists.newArrayList();
            String comment = "";

            // The clues' current adviser ids are collected so their names can appear in the "from
            // … to …" wording. A clue whose adviser is not found gets the plain wording.
            Set<Long> adviserIds = BaseUtils.getPropertiesList(students, "adviserId");
            List<User> users = userDao.getByIds(adviserIds, "id", "name");
            Map<Long, User> cache = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(users)) {
                cache = BaseUtils.listToMap(users, "id");
            }

            for (Student student : students) {
                if (student.getAdviserId() > 0L && cache.containsKey(student.getAdviserId())) {
                    comment = "【" + currUser.getUserName() + "】 将销售线索 【" + student.getName() + "】由【"
                            + cache.get(student.getAdviserId()).getName() + "】分配给【" + user.getName() + "】";

                    // 站内信
                    sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                            MessageBizType.ALLOT_CLUE_TO_CC_AGAIN, comment);
                } else {
                    comment = "【" + currUser.getUserName() + "】 将销售线索 【" + student.getName() + "】分配给【"
                            + user.getName() + "】";

                    // 站内信
                    sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                            MessageBizType.ALLOT_CLUE_TO_CC_AGAIN, comment);
                }

                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);
            }

            // add comment
            studentCommentDao.saveAll(studentComments);

            clueDao.allocationCCClueToAdviser(idSet, user.getId());
        }
    }

    /**
     * Reassigns clues to a user holding the market role. The previous holder is read from
     * marketId, each clue gets a comment, an op record and an ALLOT_CLUE_TO_MARKET notification,
     * and the batch of comments is saved before the DAO update.
     */
    @Override
    public void allocationCCClueToMarket(String ids, long userId) {
        User user = userDao.getUserById(userId);
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "市场不存在");
        }

        if (!userCommonService.isRoleTypeUser(user.getId(), RoleType.MARKET.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户没有市场角色");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        checkUserDoCluePermission(idSet, null);

        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            List<StudentComment> studentComments = Lists.newArrayList();
            String comment = "";

            Set<Long> marketIds = BaseUtils.getPropertiesList(students, "marketId");
            List<User> users = userDao.getByIds(marketIds, "id", "name");
            Map<Long, User> cache = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(users)) {
                cache = BaseUtils.listToMap(users, "id");
            }

            for (Student student : students) {
                if (student.getMarketId() > 0L && cache.containsKey(student.getMarketId())) {
                    comment = "【" + currUser.getUserName() + "】 将销售线索 【" + student.getName() + "】由市场【"
                            + cache.get(student.getMarketId()).getName() + "】分配给市场【" + user.getName() + "】";

                    // 站内信
                    sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                            MessageBizType.ALLOT_CLUE_TO_MARKET, comment);
                } else {
                    comment = "【" + currUser.getUserName() + "】 将销售线索 【" + student.getName() + "】分配给市场【"
                            + user.getName() + "】";
                    // 站内信
                    sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                            MessageBizType.ALLOT_CLUE_TO_MARKET, comment);
                }
                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);
            }

            // add comment
            studentCommentDao.saveAll(studentComments);

            clueDao.allocationCCClueToMarket(idSet, user.getId());
        }
    }

    /**
     * Hands ocean clues to a market user. It differs from allocationCCClueToMarket in that
     * checkUserDoCluePermission also requires every clue to have ocean sub-type ALLOCATING. The
     * comments, notifications and DAO update are the same.
     */
    @Override
    public void allocationOceanClueToMarket(String ids, long userId) {
        User user = userDao.getUserById(userId);
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "市场不存在");
        }

        if (!userCommonService.isRoleTypeUser(user.getId(), RoleType.MARKET.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户没有市场角色");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        // Passing ALLOCATING makes the permission check reject any clue in the batch with another
        // ocean sub-type.
        checkUserDoCluePermission(idSet, OceanClueType.ALLOCATING.getType());

        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            List<StudentComment> studentComments = Lists.newArrayList();
            String comment = "";

            Set<Long> marketIds = BaseUtils.getPropertiesList(students, "marketId");
            List<User> users = userDao.getByIds(marketIds, "id", "name");
            Map<Long, User> cache = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(users)) {
                cache = BaseUtils.listToMap(users, "id");
            }

            for (Student student : students) {
                if (student.getMarketId() > 0L && cache.containsKey(student.getMarketId())) {
                    comment = "【" + currUser.getUserName() + "】 将销售线索 【" + student.getName() + "】由市场【"
                            + cache.get(student.getMarketId()).getName() + "】分配给市场【" + user.getName() + "】";

                    // 站内信
                    sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                            MessageBizType.ALLOT_CLUE_TO_MARKET, comment);
                } else {
                    comment = "【" + currUser.getUserName() + "】 将销售线索 【" + student.getName() + "】分配给市场【"
                            + user.getName() + "】";
                    // 站内信
                    sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                            MessageBizType.ALLOT_CLUE_TO_MARKET, comment);
                }
                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);
            }

            // add comment
            studentCommentDao.saveAll(studentComments);

            clueDao.allocationCCClueToMarket(idSet, user.getId());
        }
    }

    /**
     * Changes the tmk of clues to a TMK user without touching their status. Each comment says the
     * tmk was transferred when the previous one is known, and says it was assigned otherwise. No
     * op record or notification is sent. The DAO update runs after the comments are saved.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void allocationCCClueToTmk(String ids, long userId) {
        User user = userDao.getUserById(userId);
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "电销席位不存在");
        }
        if (!userCommonService.isRoleTypeUser(user.getId(), RoleType.TMK.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户非电销");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        checkUserDoCluePermission(idSet, null);

        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            List<StudentComment> studentComments = Lists.newArrayList();
            String comment = "";

            // Despite the variable name, these are the clues' current tmk ids, used for the
            // previous-tmk names.
            Set<Long> adviserIds = BaseUtils.getPropertiesList(students, "tmkId");
            List<User> users = userDao.getByIds(adviserIds, "id", "name");
            Map<Long, User> cache = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(users)) {
                cache = BaseUtils.listToMap(users, "id");
            }

            for (Student student : students) {
                if (student.getTmkId() > 0L && cache.containsKey(student.getTmkId())) {
                    comment = "【" + currUser.getUserName() + "】 将销售线索 【" + student.getName() + "】的TMK由【"
                            + cache.get(student.getTmkId()).getName() + "】转移给【" + user.getName() + "】";
                } else {
                    comment = "【" + currUser.getUserName() + "】 将销售线索 【" + student.getName() + "】的TMK分配给【"
                            + user.getName() + "】";
                }
                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);
            }
            studentCommentDao.saveAll(studentComments);
        }
        // allot after reading the previous TMK for the comments
        clueDao.allocationCCClueToTmk(idSet, user.getId());
    }

    /**
     * Lets a TMK or adviser user take ocean clues whose sub-type is CLAIM. The adviser path is
     * taken whenever the user holds the adviser role, even with the TMK role as well. It refuses
     * the batch if any clue was last held by the claiming adviser, then calls
     * claimCCClueToAdviser. The TMK path calls claimCCClueToTmk. Notifications go out inside the
     * loop before the update, and comments are saved after it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void claimClue(String ids) {
        BaseLoginUser user = LoginUtil.getCurrentUser();
        if (!userCommonService.isRoleTypeUser(user.getUserId(), RoleType.TMK.getName())
                && !userCommonService.isRoleTypeUser(user.getUserId(), RoleType.ADVISER.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "非TMK或者课程顾问，不能执行此操作");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        // CLAIM makes the permission check reject any clue whose ocean sub-type is not CLAIM.
        checkUserDoCluePermission(idSet, OceanClueType.CLAIM.getType());

        List<Student> students = clueDao.getByIds(idSet);
        List<StudentComment> studentComments = Lists.newArrayList();
        if (userCommonService.isRoleTypeUser(user.getUserId(), RoleType.ADVISER.getName())) {
            for (Student student : students) {
                // One clue last held by this adviser throws mid-loop and aborts the whole batch,
                // including clues earlier in the list.
                if (student.getAdviserId() == user.getUserId()) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "上一次的咨询顾问不能领取线索");
                }
                String content = "【" + user.getUserName() + "】领取销售公海线索 【" + student.getName() + "】";
                StudentComment studentComment = newStudentComment(student.getId(), content);
                studentComments.add(studentComment);

                // send msg
                sendInternalMsg(Sets.newHashSet(user.getUserId()), student, MessageBizType.GET_CLUE_FROM_PUB_POOL,
                        content);
            }
            clueDao.claimCCClueToAdviser(idSet, user.getUserId());
        } else if (userCommonService.isRoleTypeUser(user.getUserId(), RoleType.TMK.getName())) {
            for (Student student : students) {
                String content = "";
                // The comment wording depends on the clue's ocean sub-type.
                if (student.getOceanClueType() == OceanClueType.CLAIM.getType()) {
                    content = "【" + user.getUserName() + "】领取TMK公海可领取线索 【" + student.getName() + "】";
                } else {
                    content = "【" + user.getUserName() + "】领取销售公海可领取线索 【" + student.getName() + "】";
                }

                StudentComment studentComment = newStudentComment(student.getId(), content);
                studentComments.add(studentComment);

                // send msg
                sendInternalMsg(Sets.newHashSet(user.getUserId()), student, MessageBizType.GET_CLUE_FROM_PUB_POOL,
                        content);
            }
            clueDao.claimCCClueToTmk(idSet, user.getUserId());
        }
        if (CollectionUtils.isNotEmpty(studentComments)) {
            studentCommentDao.saveAll(studentComments);
        }
    }

    /**
     * Assigns ocean clues with sub-type ALLOCATING to a user holding the adviser or TMK role. The
     * CLUE status assigns through claimCCClueToAdviser and sends ALLOT_CLUE_TO_CC_AGAIN. The TMK
     * status assigns through allocationClueToTMK and sends ALLOT_CLUE_TO_TMK_AGAIN. Comments are
     * saved before the assignment.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void allocationOceanClue(String ids, long userId, int clueStatus) {
        User user = userDao.getUserById(userId);
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "课程顾问或TMK不存在");
        }

        if (!userCommonService.isRoleTypeUser(user.getId(), RoleType.ADVISER.getName())
                && !userCommonService.isRoleTypeUser(user.getId(), RoleType.TMK.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户非课程顾问或TMK");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        checkUserDoCluePermission(idSet, OceanClueType.ALLOCATING.getType());

        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        if (CollectionUtils.isNotEmpty(idSet)) {
            List<Student> students = clueDao.getByIds(idSet);
            List<StudentComment> studentComments = Lists.newArrayList();
            String comment = "";
            for (Student student : students) {

                // Only the CLUE and TMK values of clueStatus produce comment text here and an
                // assignment below.
                if (clueStatus == ClueStatus.CLUE.getStatus()) {
                    comment = "【" + currUser.getUserName() + "】 将销售公海线索 【" + student.getName() + "】分配给课程顾问【"
                            + user.getName() + "】";
                } else if (clueStatus == ClueStatus.TMK.getStatus()) {
                    comment = "【" + currUser.getUserName() + "】 将TMK公海线索 【" + student.getName() + "】分配给TMK【"
                            + user.getName() + "】";
                }

                StudentComment studentComment = newStudentComment(student.getId(), comment);
                studentComments.add(studentComment);

                // send msg
                sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                        clueStatus == ClueStatus.TMK.getStatus() ? MessageBizType.ALLOT_CLUE_TO_TMK_AGAIN
                                : MessageBizType.ALLOT_CLUE_TO_CC_AGAIN, comment);
            }
            // add comment
            studentCommentDao.saveAll(studentComments);

            // allot clue
            if (clueStatus == ClueStatus.CLUE.getStatus()) {
                clueDao.claimCCClueToAdviser(idSet, userId);
            } else if (clueStatus == ClueStatus.TMK.getStatus()) {
                clueDao.allocationClueToTMK(idSet, userId);
            }
        }
    }

    /**
     * Sets or clears a private clue's petition time. dateTime is in epoch milliseconds, and 0
     * clears the value. Only petitionTime and updateTime are named in the update, and a comment
     * records the new time in yyyy-MM-dd HH:mm:ss form or notes that it was cleared.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public long setCluePetitionTime(long dateTime, long id) {
        Date now = new Date();
        Date date = new Date(dateTime);
        // The time is validated before the clue is loaded, so a past time is rejected even for an
        // unknown id. Any non-zero moment not after now fails, while one minute ahead passes.
        if (dateTime != 0 && now.after(date)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "上访时间必须为未来的某个时间");
        }
        Student student = clueDao.getClueById(id);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
        }
        // Ocean and invalid clues cannot carry a petition time.
        if (student.getClueType() != ClueType.PRIVATE.getType()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索非私海线索，不能设置上访时间");
        }
        // 设置线索上访时间
        if (dateTime != 0) {
            student.setPetitionTime(date);
        } else {
            student.setPetitionTime(null);
        }
        student.setUpdateTime(new Date());
        clueDao.update(student, true, "petitionTime", "updateTime");

        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        String content = dateTime != 0 ? "【" + currUser.getUserName() + "】设置线索上访时间为 【"
                + BaseUtils.getFormatTime(date, "yyyy-MM-dd HH:mm:ss") + "】"
                : "【" + currUser.getUserName() + "】清除线索上访时间";
        StudentComment studentComment = newStudentComment(student.getId(), content);
        studentCommentDao.save(studentComment);

        return student.getId();
    }

    /**
     * Hands a private TMK clue over to sales. The clue must be in TMK status and private, have a
     * petition time still in the future, and have an existing school, and the allocation type must
     * be known. The manual type moves it to the CLUE ocean pool with sub-type ALLOCATING. Any
     * other valid type auto-assigns an adviser by channel and school and throws when none
     * qualifies, unlike addClueInfo, which falls back to the ocean pool. Both paths set isFromtmk
     * to YES, which returnToTmk later requires, and clear lastFollowTime.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public long transferToAdviser(long id, int allocionType) {
        Student student = clueDao.getClueById(id);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
        }
        if (student.getStatus() != ClueStatus.TMK.getStatus()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索非TMK跟进");
        }
        if (student.getClueType() != ClueType.PRIVATE.getType()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索非有效线索，不能转移");
        }
        Date petitionDate = student.getPetitionTime();
        if (petitionDate == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索没有设置上访时间");
        }

        School school = schoolDao.querySchoolById(student.getSchoolId());
        if (school == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请先设置线索的校区");
        }

        Date now = new Date();
        // A petition time that has already passed blocks the transfer. A new future time must
        // first be set through setCluePetitionTime.
        if (petitionDate.before(now)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索上访时间已过期");
        }

        if (AllocationType.get(allocionType) == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "分配方式不合法");
        }

        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        String content = "";
        if (allocionType == AllocationType.MANUAL.getType()) {
            student.setClueType(ClueType.OCEAN.getType());
            student.setOceanClueType(OceanClueType.ALLOCATING.getType());
            student.setStatus(ClueStatus.CLUE.getStatus());
            student.setIsFromtmk(FromTmkStatus.YES.getValue());
            student.setLastFollowTime(null);
            student.setUpdateTime(new Date());
            // The manual path writes its comment but sends no notification.
            content = "【" + currUser.getUserName() + "】将TMK线索分配到销售线索公海 【" + student.getName() + "】";
            clueDao.update(student, true, "clueType", "oceanClueType", "status", "isFromtmk", "lastFollowTime",
                    "updateTime");
        } else {
            AutoAllocClue autoAllocClue = getAutoAllocClue(AutoAllocClueType.Adviser.getType(), student.getChannelType(),
                    student.getSchoolId());
            if (autoAllocClue == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "没有可分配的课程顾问");
            }
            student.setClueType(ClueType.PRIVATE.getType());
            student.setStatus(ClueStatus.CLUE.getStatus());
            student.setAdviserId(autoAllocClue.getUserId());
            student.setAdviserAllocateTime(new Date());
            student.setIsFromtmk(FromTmkStatus.YES.getValue());
            student.setLastFollowTime(null);
            student.setUpdateTime(new Date());

            // The chosen adviser's record gets a new nanoTime stamp before the clue itself is
            // updated.
            autoAllocClue.setAllocTime(System.nanoTime());
            autoAllocClueDao.update(autoAllocClue, "allocTime");
            // The adviser's name is read by id for the comment and the notification text.
            User user = userDao.getById(autoAllocClue.getUserId(), "id", "name");
            content = "【" + currUser.getUserName() + "】将TMK线索 【" + student.getName() + "】分配给课程顾问 【"
                    + user.getName() + "】";

            // send msg to adviser
            sendInternalMsg(Sets.newHashSet(currUser.getUserId(), user.getId()), student,
                    MessageBizType.TMK_TRANSFER_CLUE_TO_CC, content);

            clueDao.update(student, true, "clueType", "status", "adviserId", "adviserAllocateTime", "isFromtmk",
                    "lastFollowTime", "updateTime");
        }
        if (StringUtils.isNotBlank(content)) {
            StudentComment studentComment = newStudentComment(id, content);
            studentCommentDao.save(studentComment);
        }
        return student.getId();
    }

    /**
     * Sends sales clues back to their TMK. The distinct ids must all pass
     * getReturnToTmkCountByIds, and each clue needs a non-zero tmkId and isFromtmk YES, as set by
     * transferToAdviser. Notifications start from an empty recipient set, so only the clue's own
     * tmk, market, adviser and assistant receive them. They are sent while the rows still hold the
     * current adviser. returnToTmk then updates the batch, and the comments are saved last.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void returnToTmk(String ids) {
        Set<Long> idSet = transferIdFromIds(ids);
        int count = clueDao.getReturnToTmkCountByIds(idSet);
        if (count != idSet.size()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索错误");
        }
        checkUserDoCluePermission(idSet, null);
        List<Student> students = clueDao.getByIds(idSet);

        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        List<StudentComment> studentComments = Lists.newArrayList();
        String comment = "";
        for (Student student : students) {
            // Either per-clue check throws mid-loop, aborting the whole batch even after
            // notifications for earlier clues were attempted.
            if (student.getTmkId() == 0L) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索(" + student.getName() + ")无TMK跟进人");
            }

            if (student.getIsFromtmk() != FromTmkStatus.YES.getValue()) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索(" + student.getName() + ")不是TMK转给课程顾问的");
            }

            // The tmk's name for the comment is read per clue, one query each.
            User tmkUser = userDao.getById(student.getTmkId(), "id", "name");
            comment = "【" + currUser.getUserName() + "】将销售线索【" + student.getName() + "】退回给TMK 【"
                    + tmkUser.getName() + "】";
            StudentComment studentComment = newStudentComment(student.getId(), comment);
            studentComments.add(studentComment);

            // send msg
            sendInternalMsg(Sets.newHashSet(), student, MessageBizType.CC_RETURN_CLUE_TO_TMK, comment);
        }

        clueDao.returnToTmk(idSet);
        if (CollectionUtils.isNotEmpty(studentComments)) {
            studentCommentDao.saveAll(studentComments);
        }
    }

    /**
     * Inserts one imported clue. Propagation.REQUIRED joins a caller's active transaction, so an
     * exception here marks that whole transaction for rollback. The TMK import type gives a
     * TMK-role creator a private TMK clue they own; otherwise the clue goes to the TMK ocean pool
     * as ALLOCATING. Every other type needs an adviser record from getAutoAllocClue and becomes a
     * private CLUE under that adviser. A comment naming the creator follows the insert.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void importClueInfos(ClueImportReqDto dto, Long creatorId, Long marketId) {
        Student student = new Student();
        ClueImportReqDto.toStudent(dto, student);

        // 默认直接分配给课程顾问
        AutoAllocClue autoAllocClue = getAutoAllocClue(dto.getAutoAllocClueType(), dto.getChannelType(),
                dto.getSchoolId());
        User currUser = userDao.getById(creatorId, "id", "name");
        String content = "";
        // The creator's role, not the dto, decides between a private TMK clue and the TMK ocean
        // pool.
        if (dto.getAutoAllocClueType() == AutoAllocClueType.TMK.getType()) {
            if (userCommonService.isRoleTypeUser(creatorId, RoleType.TMK.getName())) {
                // 分配到TMK，创建人为TMK，设置为线索
                student.setClueType(ClueType.PRIVATE.getType());
                student.setStatus(ClueStatus.TMK.getStatus());
                student.setTmkAllocateTime(new Date());
                student.setTmkId(creatorId);
                student.setCreatorId(creatorId);
                student.setMarketId(marketId);
                student.setCreateTime(new Date());
                clueDao.save(student);
                content = "【" + currUser.getName() + "】导入TMK线索【" + student.getName() + "】到TMK【"
                        + currUser.getName() + "】私海";
            } else {
                // 分配到公海，创建人为哪个TMK负责，设置为TMK公海
                student.setClueType(ClueType.OCEAN.getType());
                student.setStatus(ClueStatus.TMK.getStatus());
                student.setOceanClueType(OceanClueType.ALLOCATING.getType());
                student.setCreatorId(creatorId);
                student.setMarketId(marketId);
                student.setCreateTime(new Date());
                clueDao.save(student);
                content = "【" + currUser.getName() + "】导入TMK线索【" + student.getName() + "】到TMK公海可分配线索池";
            }
        } else {
            // getAutoAllocClue returns null for types other than TMK and Adviser, so imports with
            // such a type are rejected here.
            if (autoAllocClue == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "可分配咨询顾问不存在");
            }
            if (autoAllocClue.getType() != AutoAllocClueType.Adviser.getType()) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "可分配咨询顾问不存在");
            }
            student.setClueType(ClueType.PRIVATE.getType());
            student.setStatus(ClueStatus.CLUE.getStatus());
            student.setAdviserId(autoAllocClue.getUserId());
            student.setAdviserAllocateTime(new Date());
            student.setCreatorId(creatorId);
            student.setMarketId(marketId);
            student.setCreateTime(new Date());
            clueDao.save(student);

            // As in addClueInfo, the adviser record gets a fresh nanoTime stamp after the clue is
            // saved.
            autoAllocClue.setAllocTime(System.nanoTime());
            autoAllocClueDao.update(autoAllocClue, "allocTime");
            User ccUser = userDao.getById(autoAllocClue.getUserId(), "id", "name");
            content = "【" + currUser.getName() + "】导入销售线索【" + student.getName() + "】到销售顾问【" + ccUser.getName()
                    + "】私海";
        }
        if (StringUtils.isNotBlank(content) && student != null) {

            StudentComment studentComment = newStudentComment(student.getId(), content);
            studentCommentDao.save(studentComment);
        }
    }

    /**
     * Chooses an allocation record of the given type, filtered by channel when one is given. No
     * records means null. For TMK, it returns the first record, in DAO order, whose user holds the
     * TMK role, or else the first record regardless. For Adviser, it needs a school and returns
     * the first record whose user is both linked to that school and holds the adviser role, or
     * null. Any other type gets null.
     */
    @Override
    public AutoAllocClue getAutoAllocClue(int type, Integer channelType, Long school) {
        List<AutoAllocClue> autoAllocClues = Lists.newArrayList();
        if (channelType != null) {
            autoAllocClues = autoAllocClueDao.getRecordByType(type, channelType);
        } else {
            autoAllocClues = autoAllocClueDao.getRecordByType(type);
        }

        if (CollectionUtils.isEmpty(autoAllocClues)) {
            return null;
        }
        if (type == AutoAllocClueType.TMK.getType()) {
            // 筛选符合条件的用户
            List<IdAndNameDto> dtos = userCommonService.getUserInfoByTypeName(RoleType.TMK.getName());
            if (CollectionUtils.isEmpty(dtos)) {
                log.info("getAutoAllocClue tmk user is empty");
            }
            Set<Long> canUsers = BaseUtils.getPropertiesList(dtos, "id");
            for (AutoAllocClue autoAllocClue : autoAllocClues) {
                if (canUsers.contains(autoAllocClue.getUserId())) {
                    return autoAllocClue;
                }
            }
            // When no record belongs to a current TMK-role user, the first record is still
            // returned.
            return autoAllocClues.get(0);
        } else if (type == AutoAllocClueType.Adviser.getType()) {
            // Adviser allocation is school-bound, so a clue without a school gets no adviser.
            if (school == null) {
                return null;
            }

            Set<Long> userIds = BaseUtils.getPropertiesList(autoAllocClues, "userId");
            // Trace: records for users 11, 12 and 13, with school links to 12 and 13 and the
            // adviser role only on 13, give the record of 13. If the only adviser-role user has no
            // school link, the result is null.
            List<Long> canuserIds = userSchoolDao.getUserIdsByUsersAndSchool(userIds, school);
            if (CollectionUtils.isEmpty(canuserIds)) {
                return null;
            } else {
                // 筛选符合条件的用户
                List<IdAndNameDto> dtos = userCommonService.getUserInfoByTypeName(RoleType.ADVISER.getName());
                if (CollectionUtils.isEmpty(dtos)) {
                    log.info("getAutoAllocClue adviser user is empty");
                }
                Set<Long> canUsers = BaseUtils.getPropertiesList(dtos, "id");

                for (AutoAllocClue autoAllocClue : autoAllocClues) {
                    if (canuserIds.contains(autoAllocClue.getUserId()) && canUsers.contains(autoAllocClue.getUserId())) {
                        return autoAllocClue;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Parses a comma-separated id string into a set of distinct ids. "3,5,3" gives {3, 5}. Blank
     * input is a PARAM_ERROR, and any entry that Long.parseLong cannot parse, such as "3,x", is an
     * ILLEGAL_REQUEST naming the whole input in the log.
     */
    private Set<Long> transferIdFromIds(String ids) {
        if (StringUtils.isBlank(ids)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择线索");
        }
        List<String> idStrSet = BaseUtils.strToList(ids, ",");
        if (CollectionUtils.isEmpty(idStrSet)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择线索");
        }
        Set<Long> idSet = Sets.newHashSet();
        try {
            for (String idStr : idStrSet) {
                idSet.add(Long.parseLong(idStr));
            }
        } catch (NumberFormatException e) {
            log.error("transferIdFromIds: ids is error, {}", ids);
            throw new BusinessException(WedoErrorCode.ILLEGAL_REQUEST, "线索集合不正确");
        }
        if (CollectionUtils.isEmpty(idSet)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择线索");
        }
        return idSet;
    }

    /**
     * Checks a batch of clues against the operator's rights. When oceanClueType is CLAIM or
     * ALLOCATING, each clue must carry that ocean sub-type; null skips this test. Every clue then
     * goes through the per-clue rule, and the first failure throws. Ids with no row are not in the
     * loaded list and so are not checked here.
     */
    private void checkUserDoCluePermission(Set<Long> studentIds, Integer oceanClueType) {
        BaseLoginUser loginUser = LoginUtil.getCurrentUser();
        User user = userDao.getById(loginUser.getUserId());
        List<Student> students = clueDao.getByIds(studentIds);
        for (Student student : students) {
            if (oceanClueType != null) {
                if (oceanClueType == OceanClueType.CLAIM.getType()
                        && student.getOceanClueType() != OceanClueType.CLAIM.getType()) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
                }
                if (oceanClueType == OceanClueType.ALLOCATING.getType()
                        && student.getOceanClueType() != OceanClueType.ALLOCATING.getType()) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
                }
            }
            checkUserDoCluePermission(user, student, loginUser.getPermissions());
        }

    }

    /**
     * Applies the per-clue permission rule. The operator's school ids are reloaded on every call,
     * so once per clue in a batch. For CLUE-status clues, private ones pass with CLUE_MY_ALL or
     * canOperaterClue. Ocean and other types pass with the type's ALL permission, or with SCHOOL
     * when the clue's school is among the operator's schools, and otherwise fall back to
     * canOperaterClue. A clue in neither status passes without any test.
     */
    private void checkUserDoCluePermission(User user, Student student, Set<String> permissions) {
        List<Long> shoolIds = userSchoolDao.getSchoolIdsByUserId(user.getId());
        // In the TMK block, each test throws when the operator lacks that clue type's TMK ALL
        // permission and canOperaterClue is false.
        if (student.getStatus() == ClueStatus.TMK.getStatus()) {
            // 私海线索
            if (student.getClueType() == ClueType.PRIVATE.getType()
                    && !permissions.contains(PermissionCode.TMK_MY_ALL.getName()) && !canOperaterClue(user, student)) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
            }
            // 公海线索
            else if (student.getClueType() == ClueType.OCEAN.getType()) {
                if (!permissions.contains(PermissionCode.TMK_OCEAN_ALL.getName()) && !canOperaterClue(user, student)) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
                }
            }
            // 无效线索
            else {
                if (!permissions.contains(PermissionCode.TMK_INVALID_ALL.getName()) && !canOperaterClue(user, student)) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
                }
            }
        }
        if (student.getStatus() == ClueStatus.CLUE.getStatus()) {
            // 私海线索
            if (student.getClueType() == ClueType.PRIVATE.getType()) {
                if (!permissions.contains(PermissionCode.CLUE_MY_ALL.getName()) && !canOperaterClue(user, student)) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
                }
            }
            // 公海线索
            else if (student.getClueType() == ClueType.OCEAN.getType()) {
                if (!permissions.contains(PermissionCode.CLUE_OCEAN_ALL.getName())) {
                    if (permissions.contains(PermissionCode.CLUE_OCEAN_SCHOOL.getName())) {
                        // Example: an operator with schools [3, 8] and school scope passes
                        // directly for a clue in school 8. For a clue in school 5, or when the
                        // operator has no schools, the operator must supervise one of the clue's
                        // people.
                        if (CollectionUtils.isEmpty(shoolIds) || !shoolIds.contains(student.getSchoolId())) {
                            if (!canOperaterClue(user, student)) {
                                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
                            }
                        }
                    } else {
                        if (!canOperaterClue(user, student)) {
                            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
                        }
                    }
                }
            }
            // 无效线索
            else {
                if (!permissions.contains(PermissionCode.CLUE_INVALID_ALL.getName())) {
                    if (permissions.contains(PermissionCode.CLUE_INVALID_SCHOOL.getName())) {
                        if (CollectionUtils.isEmpty(shoolIds) || !shoolIds.contains(student.getSchoolId())) {
                            if (!canOperaterClue(user, student)) {
                                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
                            }
                        }
                    } else {
                        if (!canOperaterClue(user, student)) {
                            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
                        }
                    }
                }
            }
        }
    }

    /**
     * Grants access when checkIfSubordinate confirms that the clue's tmk, adviser or creator is
     * under this user. The checks run in that order and stop at the first match. Only the adviser
     * id appears in the log line.
     */
    private boolean canOperaterClue(User user, Student student) {
        log.info("canOperaterClue, superid:{}, subordinate:{}", user.getId(), student.getAdviserId());
        if (userCommonService.checkIfSubordinate(user.getId(), student.getTmkId())
                || userCommonService.checkIfSubordinate(user.getId(), student.getAdviserId())
                || userCommonService.checkIfSubordinate(user.getId(), student.getCreatorId())) {
            return true;
        }
        return false;
    }

    /**
     * Sets a clue's consult status after checking that the clue exists and the code is a known
     * ConsultStatus; either failure is a BUSINESS_ERROR. Only consultStatus and updateTime are
     * written. Moving to VISITED also notifies the clue's tmk, adviser and market users, whichever
     * ids are positive, with the visit message formatted from the clue's name and an empty link.
     */
    @Override
    public void modifyConsultStatus(Long id, Integer status) {
        Student student = clueDao.getById(id);
        if (student != null) {
            if (ConsultStatus.get(status) != null) {
                student.setConsultStatus(status);
                student.setUpdateTime(new Date());
                clueDao.update(student, "consultStatus", "updateTime");
                if (status == ConsultStatus.VISITED.getType()) {
                    Set<Long> recvIds = Sets.newHashSet();
                    if (student.getTmkId() > 0) {
                        recvIds.add(student.getTmkId());
                    }
                    if (student.getAdviserId() > 0) {
                        recvIds.add(student.getAdviserId());
                    }
                    if (student.getMarketId() > 0) {
                        recvIds.add(student.getMarketId());
                    }
                    String content = String.format(MessageBizType.CLUE_VISIT_NOTIFY.getContent(), student.getName());
                    messageSenderService.createNotifyMessage(recvIds, content, MessageBizType.CLUE_VISIT_NOTIFY, "");
                }
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不识别的跟进状态");
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }
    }

    /**
     * Sets a clue's study phase after the same existence and known-code checks as
     * modifyConsultStatus. Only studyPhase and updateTime are written, and no notification is
     * sent.
     */
    @Override
    public void modifyStudyPhase(Long id, Integer status) {
        Student student = clueDao.getById(id);
        if (student != null) {
            if (StudyPhase.get(status) != null) {
                student.setStudyPhase(status);
                student.setUpdateTime(new Date());
                clueDao.update(student, "studyPhase", "updateTime");
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不识别的意向级别");
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在");
        }
    }
}
