/*
 * Integration tests that drive the student and clue services as a logged-in adviser and check the
 * results through the services and the DAOs. Before each test a new school, an adviser and a TMK
 * user are created, and the adviser is logged in. Each test then builds its own clues, students
 * and to-dos, named with the per-test tag so that name queries pick out that test's rows. The clue
 * helper writes rows straight through studentDao with whatever owner and allocation time a case
 * needs, and followTask creates to-dos through BackLogService so that merging and follow-task
 * sorting have data to work on.
 */
package com.ixtavan.wedo.sal.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.enums.AuditStatus;
import com.ixtavan.wedo.common.enums.ApplyType;
import com.ixtavan.wedo.common.enums.BackLogStatus;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.OceanClueType;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.enums.RelationType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.message.dao.AuditRecordDao;
import com.ixtavan.wedo.dal.message.po.AuditRecord;
import com.ixtavan.wedo.dal.oprecord.dto.SearchOpRecordReq;
import com.ixtavan.wedo.dal.student.dao.ClueDao;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.ixtavan.wedo.dal.student.po.StudentExamPlan;
import com.ixtavan.wedo.dal.student.po.StudentLearningSubtask;
import com.ixtavan.wedo.dal.system.dao.BackLogDao;
import com.ixtavan.wedo.dal.system.po.BackLog;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.wechat.dao.WechatMobileDao;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
import com.ixtavan.wedo.sal.student.dto.CallMobileRespDto;
import com.ixtavan.wedo.sal.student.dto.ClueAuditDetailDto;
import com.ixtavan.wedo.sal.student.dto.ClueListReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueMergeBaseReq;
import com.ixtavan.wedo.sal.student.dto.ClueMergeMapDto;
import com.ixtavan.wedo.sal.student.dto.ClueMergeReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueMergeRespDto;
import com.ixtavan.wedo.sal.student.dto.RepeatClueRespDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;
import com.ixtavan.wedo.sal.student.dto.StudentListReqDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;
import com.ixtavan.wedo.sal.student.dto.learning.LearningSubtaskAddDto;
import com.ixtavan.wedo.sal.student.dto.learning.LearningTaskAddReqDto;
import com.ixtavan.wedo.sal.student.dto.learning.LearningTaskListRespDto;
import com.ixtavan.wedo.sal.student.dto.task.FollowTaskListAllDto;
import com.ixtavan.wedo.sal.student.dto.teach.TeachGoalBase;
import com.ixtavan.wedo.sal.student.dto.teach.TeachGoalResp;
import com.ixtavan.wedo.sal.student.service.CommonService;
import com.ixtavan.wedo.sal.student.service.FollowTaskService;
import com.ixtavan.wedo.sal.student.service.LearningTaskService;
import com.ixtavan.wedo.sal.student.service.StudentCommonService;
import com.ixtavan.wedo.sal.student.service.StudentExamPlanService;
import com.ixtavan.wedo.sal.student.service.TeachGoalService;
import com.ixtavan.wedo.sal.system.dto.BackLogAddReq;
import com.ixtavan.wedo.sal.system.service.BackLogService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.StandInServer;

/**
 * The clue and student common services, study plans, learning tasks and follow-up tasks through the start's
 * context, as a caller: an adviser is logged in.
 */
class StudentJobsTest extends JobsTestBase {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms. The long type matters where it multiplies an int: in the
     * clue helper, daysAgo * DAY for 40 days is 3,456,000,000, which is past the int maximum of
     * 2,147,483,647 and only fits because DAY widens the product to long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Services under test, injected by Spring from the test context.
     */
    @Autowired private StudentCommonService studentCommonService;
    @Autowired private CommonService commonService;
    @Autowired private FollowTaskService followTaskService;
    @Autowired private LearningTaskService learningTaskService;
    @Autowired private TeachGoalService teachGoalService;
    @Autowired private StudentExamPlanService studentExamPlanService;
    @Autowired private BackLogService backLogService;
    @Autowired private OpRecordService opRecordService;
    /**
     * DAOs used to set up rows directly or to read back what the services wrote, without going
     * through service logic.
     */
    @Autowired private ClueDao clueDao;
    @Autowired private StudentCommentDao studentCommentDao;
    @Autowired private AuditRecordDao auditRecordDao;
    @Autowired private WechatMobileDao wechatMobileDao;
    @Autowired private BackLogDao backLogDao;

    /**
     * Suffix added to every name in a test; queries that filter on the tag, or on a name that
     * contains it, find this test's rows.
     */
    private String tag;
    private School school;
    /**
     * The logged-in user. Clues given to an adviser are given to this one, and the services report
     * it as the applicant, merger and principal.
     */
    private User adviser;
    /**
     * Creator of every clue made by the clue helper, and the owner of TMK-stage clues.
     */
    private User tmk;

    /**
     * Runs before every test, so each test gets a school and users of its own. The TMK is created
     * after the adviser because its user call takes the adviser's id.
     */
    @BeforeEach
    void logInAsAdviser() throws Exception {
        tag = tag();
        school = school("校区" + tag);
        adviser = user("顾问" + tag, -1L, role("顾问" + tag, RoleType.ADVISER), school);
        tmk = user("电销" + tag, adviser.getId(), role("电销" + tag, RoleType.TMK), school);
        // The services read the current user from this login. That is why the delay applications,
        // the merge log and the to-dos below are all attributed to the adviser.
        login(adviser);
    }

    /** A clue of the school, made by the TMK; with an adviser it was given to them daysAgo days ago. */
    private Student clue(String name, String mobile, ClueStatus status, ClueType type, User owner, int daysAgo) {
        Student clue = new Student();
        clue.setName(name);
        clue.setMobile(mobile);
        clue.setSchoolId(school.getId());
        clue.setSubjectId(0L);
        clue.setChannelType(ChannelType.ZDDX.getType());
        clue.setStatus(status.getStatus());
        clue.setClueType(type.getType());
        // The creator is always the TMK. That is why getClueCountByUserId counts all three clues
        // for the TMK in the clue list test.
        clue.setCreatorId(tmk.getId());
        clue.setCreateTime(new Date());
        // The owner is compared by reference with the two fields. Any other value, including null
        // for pool clues, leaves both the adviser id and the TMK id unset.
        if (owner == adviser) {
            clue.setAdviserId(adviser.getId());
            // Backdating the allocation is what lets tests reach the follow-time limits. For
            // example, daysAgo 31 puts the allocation 31 days before now, and that case is refused
            // an extension.
            clue.setAdviserAllocateTime(new Date(System.currentTimeMillis() - daysAgo * DAY));
        } else if (owner == tmk) {
            clue.setTmkId(tmk.getId());
            clue.setTmkAllocateTime(new Date());
        }
        // Saved straight through the DAO, so checks such as saveBefore do not run on these rows.
        studentDao.save(clue);
        return clue;
    }

    /**
     * Collects the ids into a set, so the assertions that use it do not depend on list order.
     */
    private Set<Long> ids(List<? extends StudentBaseDto> dtos) {
        return dtos.stream().map(StudentBaseDto::getId).collect(Collectors.toSet());
    }


    @Test
    void clueAppliesForMoreFollowTimeAndTheApplicationIsShown() {
        // Allocated ten days ago, which is inside the window where an extension can still be
        // requested.
        Student clue = clue("线索" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 10);
        studentCommonService.delayFollowTime(clue.getId(), "还在比较" + tag);
        // Only ongoing records are asked for, so this shows that the new application is pending
        // and has not been decided.
        List<AuditRecord> records = auditRecordDao.queryDelayFowllowTimeRecord(clue.getId(), adviser.getId(),
                Sets.newHashSet(AuditStatus.ONGOING.getStatus()));
        assertEquals(1, records.size());
        assertEquals(ApplyType.DELAY_FOLLOW_TIME.getType(), records.get(0).getApplyType());

        // The detail turns ids into names: school, applying user and gender. Gender was never set
        // on the clue, so it shows the unknown label.
        ClueAuditDetailDto detail = studentCommonService.getClueDelayFollowTimeDetail(records.get(0).getId());
        assertEquals(clue.getName(), detail.getStudentName());
        assertEquals(clue.getMobile(), detail.getMobile());
        assertEquals(school.getName(), detail.getSchoolName());
        assertEquals(adviser.getName(), detail.getApplyUserName());
        assertEquals("还在比较" + tag, detail.getApplyRemark());
        assertEquals(AuditStatus.ONGOING.getLabel(), detail.getAuditStatusStr());
        assertEquals("未知", detail.getGenderStr());
    }

    @Test
    void followTimeApplicationIsRefusedWhilePendingLateWithoutAdviserOrClue() {
        // Thirty days after allocation the first application is still accepted. The 31-day clue
        // below is refused.
        Student clue = clue("线索" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 30);
        studentCommonService.delayFollowTime(clue.getId(), "一");
        // A second application while the first is still ongoing is refused with the pending
        // message.
        BusinessException pending = assertThrows(BusinessException.class, () -> studentCommonService.delayFollowTime(clue.getId(), "二"));
        assertEquals("您的申请正在审批中，请耐心等待审批", pending.getMessage());

        Student late = clue("久" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 31);
        assertThrows(BusinessException.class, () -> studentCommonService.delayFollowTime(late.getId(), "晚"));
        // A pool clue has no adviser, so an application for it is refused.
        Student ocean = clue("公海" + tag, mobile(), ClueStatus.CLUE, ClueType.OCEAN, null, 0);
        assertThrows(BusinessException.class, () -> studentCommonService.delayFollowTime(ocean.getId(), "无顾问"));
        // -1L is used throughout as an id that matches no row.
        assertThrows(BusinessException.class, () -> studentCommonService.delayFollowTime(-1L, "无线索"));
        assertThrows(BusinessException.class, () -> studentCommonService.getClueDelayFollowTimeDetail(-1L));
        // The refused application for the late clue left no audit record behind.
        assertTrue(auditRecordDao.queryDelayFowllowTimeRecord(late.getId(), adviser.getId(), null).isEmpty());
    }


    @Test
    void remainingFollowTimeAddsAPassedExtensionOfTheSameAdviser() {
        Student clue = clue("线索" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 40);
        // With no extension, the remaining days are the limit minus the days since allocation: 30
        // - 40 = -10 for a clue allocated 40 days ago.
        assertEquals(30 - 40, studentCommonService.computeLastFollowTime(30, clue));

        // A passed delay record for this clue and this adviser adds 30 days here, giving 30 + 30 -
        // 40 = 20.
        AuditRecord passed = new AuditRecord();
        passed.setTargetId(clue.getId());
        passed.setAdviserId(adviser.getId());
        passed.setApplyType(ApplyType.DELAY_FOLLOW_TIME.getType());
        passed.setStatus(AuditStatus.PASS.getStatus());
        passed.setAuditTime(new Date());
        auditRecordDao.save(passed);
        assertEquals(30 + 30 - 40, studentCommonService.computeLastFollowTime(30, clue));
        // An extension granted to the former adviser does not count for a new one.
        clue.setAdviserId(tmk.getId());
        // The clue is not saved again, so the result depends on the adviser id of the object
        // passed in. That id no longer matches the record's adviser.
        assertEquals(30 - 40, studentCommonService.computeLastFollowTime(30, clue));
    }


    @Test
    void duplicateCluesAreFoundAndMergedIntoOne() {
        // The shared number is the primary's own mobile and the minor's contact mobile. This link
        // across the two fields is what makes them duplicates.
        String shared = mobile();
        Student primary = clue("甲" + tag, shared, ClueStatus.CLUE, ClueType.PRIVATE, adviser, 3);
        primary.setSourceDetail("传单");
        primary.setAgent("代理甲");
        primary.setGrade("高二");
        primary.setMajor("数学");
        // update writes only the named fields. The primary now holds values that the merge must
        // either keep or replace.
        studentDao.update(primary, "sourceDetail", "agent", "grade", "major");
        // The minor is a TMK-stage clue owned by the TMK and has a mobile of its own.
        Student minor = clue("乙" + tag, mobile(), ClueStatus.TMK, ClueType.PRIVATE, tmk, 0);
        minor.setContactsMobile(shared);
        minor.setAgent("代理乙");
        minor.setMajor("物理");
        studentDao.update(minor, "contactsMobile", "agent", "major");
        // A third clue that shares no number with the others and must not be flagged.
        Student single = clue("丙" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 3);

        ClueListReqDto query = new ClueListReqDto();
        query.setName(tag);
        List<StudentListResponseDto> list = studentCommonService.getClueListByParams(query, new PageDto());
        // checkClueOrStudentRepeat sets the repeat flag on the list entries in place. The flagged
        // set must be exactly the two clues linked by the number.
        studentCommonService.checkClueOrStudentRepeat(list);
        assertEquals(Sets.newHashSet(primary.getId(), minor.getId()),
                list.stream().filter(StudentBaseDto::isHasRepeat).map(StudentBaseDto::getId).collect(Collectors.toSet()));
        // All three tag clues are listed; only their flags differ.
        assertEquals(3, list.size());

        // The duplicates of a clue include the clue itself, so both ids come back.
        List<RepeatClueRespDto> repeats = studentCommonService.getRepeatClueList(primary.getId());
        Map<Long, RepeatClueRespDto> byId = repeats.stream().collect(Collectors.toMap(RepeatClueRespDto::getId, r -> r));
        assertEquals(Sets.newHashSet(primary.getId(), minor.getId()), byId.keySet());
        // Each duplicate carries a status label and the name of its owner: the adviser for the
        // CLUE-stage clue, the TMK for the TMK-stage clue.
        assertEquals("销售有效线索", byId.get(primary.getId()).getStatusStr());
        assertEquals(adviser.getName(), byId.get(primary.getId()).getAdviserName());
        assertEquals("TMK有效线索", byId.get(minor.getId()).getStatusStr());
        assertEquals(tmk.getName(), byId.get(minor.getId()).getTmkName());
        // A lookup by mobile alone finds the same pair; the name passed in does not have to match.
        assertEquals(byId.keySet(), studentCommonService.getRepeatClueList(shared, "任何名字").stream()
                .map(RepeatClueRespDto::getId).collect(Collectors.toSet()));
        // A clue without duplicates gets back a list holding only itself.
        assertEquals(1, studentCommonService.getRepeatClueList(single.getId()).size());

        // Merge info lists each clue's fields with a name, a raw value and a display value, where
        // ids are shown as names.
        ClueMergeRespDto info = studentCommonService.getClueMergeInfo(primary.getId(), minor.getId());
        assertEquals(school.getName(), entry(info.getClueOne(), "schoolId").getDisplayValue());
        assertEquals(adviser.getName(), entry(info.getClueOne(), "adviserId").getDisplayValue());
        assertEquals(tmk.getName(), entry(info.getClueAnother(), "tmkId").getDisplayValue());

        // A comment and a to-do attached to the minor let the test check that the merge moves them
        // to the primary.
        StudentComment note = new StudentComment();
        note.setStudentId(minor.getId());
        note.setContent("乙的跟进" + tag);
        note.setCreateTime(new Date());
        studentCommentDao.save(note);
        // Due in two days, so after the merge it appears in the primary's future list.
        Long task = followTask(minor, "回访乙" + tag, System.currentTimeMillis() + 2 * DAY);

        // The caller sends the fields it takes from the minor clue: its name, agent, major and TMK.
        ClueMergeReqDto req = new ClueMergeReqDto();
        req.setPrimaryClueId(primary.getId());
        req.setMinorClueId(minor.getId());
        // The values are copied from the minor's merge info, so each one is in the form the
        // service itself produced.
        for (String field : new String[] {"name", "agent", "major", "tmkId"}) {
            req.getValues().add(new ClueMergeBaseReq(field, entry(info.getClueAnother(), field).getValue()));
        }
        // The primary's id is returned; its row survives the merge and the minor's row is removed.
        assertEquals(primary.getId().longValue(), studentCommonService.mergeClueInfo(req));

        // Fields that were sent take the minor's values (name, agent, major, TMK). Fields that
        // were not sent keep the primary's values (mobile, source detail, grade, status, type).
        Student merged = clueDao.getClueById(primary.getId());
        assertEquals("乙" + tag, merged.getName());
        assertEquals(shared, merged.getMobile());
        assertEquals("传单", merged.getSourceDetail());
        assertEquals("代理乙", merged.getAgent());
        assertEquals("高二", merged.getGrade());
        assertEquals("物理", merged.getMajor());
        assertEquals(tmk.getId().longValue(), merged.getTmkId());
        assertEquals(ClueStatus.CLUE.getStatus(), merged.getStatus());
        assertEquals(ClueType.PRIVATE.getType(), merged.getClueType());
        // The minor clue no longer exists.
        assertNull(clueDao.getClueById(minor.getId()));
        assertTrue(studentCommentDao.getCommentList(primary.getId(), null, null, null).stream()
                .anyMatch(c -> c.getId().equals(note.getId())));
        // The minor's to-do now belongs to the primary and is the first entry of its future list.
        assertEquals(task, followTaskService.getFollowTasks(primary.getId()).getFutureList().get(0).getId());
        SearchOpRecordReq search = new SearchOpRecordReq();
        search.setUserName(adviser.getName());
        search.setOpType(OpRecordType.MERGE_CLUE.getType());
        // The merge is logged as an operation by the adviser, and the log content contains the
        // primary's former name.
        assertTrue(opRecordService.search(search, null).get(0).getContent().contains("甲" + tag));
    }

    /**
     * Finds a field by name. get() throws NoSuchElementException if the service left the field
     * out, which fails the test.
     */
    private static ClueMergeMapDto entry(List<ClueMergeMapDto> entries, String name) {
        return entries.stream().filter(e -> e.getName().equals(name)).findFirst().get();
    }

    @Test
    void mergeRefusesAStudentOrABadValueKeepsBothAndLeavesAnOwnerlessClueInThePool() {
        Student one = clue("甲" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 1);
        Student other = clue("乙" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 1);
        // A student rather than a clue, so both the merge info and the merge refuse it.
        Student student = student("学员" + tag, school);
        assertThrows(BusinessException.class, () -> studentCommonService.getClueMergeInfo(one.getId(), student.getId()));
        ClueMergeReqDto req = new ClueMergeReqDto();
        req.setPrimaryClueId(one.getId());
        req.setMinorClueId(student.getId());
        assertThrows(BusinessException.class, () -> studentCommonService.mergeClueInfo(req));
        assertThrows(BusinessException.class, () -> studentCommonService.getRepeatClueList(-1L));

        // A refused value undoes the comments already moved.
        StudentComment note = new StudentComment();
        note.setStudentId(other.getId());
        note.setContent("乙" + tag);
        note.setCreateTime(new Date());
        studentCommentDao.save(note);
        req.setMinorClueId(other.getId());
        // A null name is refused partway through the merge.
        req.getValues().add(new ClueMergeBaseReq("name", null));
        assertThrows(BusinessException.class, () -> studentCommonService.mergeClueInfo(req));
        // The comment still points to the minor, which shows that the refusal undid the steps
        // already taken.
        assertEquals(other.getId(), studentCommentDao.getById(note.getId()).getStudentId());
        // The minor row is also unchanged.
        assertEquals("乙" + tag, clueDao.getClueById(other.getId()).getName());

        // Empty strings clear both owners. A clue left with neither an adviser nor a TMK goes to
        // the pool as a claimable ocean clue.
        req.setValues(Lists.newArrayList(new ClueMergeBaseReq("adviserId", ""), new ClueMergeBaseReq("tmkId", "")));
        studentCommonService.mergeClueInfo(req);
        Student pooled = clueDao.getClueById(one.getId());
        assertEquals(ClueType.OCEAN.getType(), pooled.getClueType());
        assertEquals(OceanClueType.CLAIM.getType(), pooled.getOceanClueType());
        // The cleared adviser is stored as 0, not null.
        assertEquals(0L, pooled.getAdviserId());
    }


    @Test
    void pickersFindCluesAndStudentsByName() {
        Student clue = clue("线索" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 1);
        Student pooled = clue("公海" + tag, mobile(), ClueStatus.TMK, ClueType.OCEAN, null, 0);
        Student student = student("学员" + tag, school);
        // Filtering by CLUE status, private type, no ocean type and the tag matches only the
        // adviser's clue. The comparison relies on IdAndNameDto equality.
        assertEquals(Lists.newArrayList(new IdAndNameDto(clue.getId(), clue.getName())),
                commonService.getClueIDandName(ClueStatus.CLUE.getStatus(), ClueType.PRIVATE.getType(), null, tag));
        // The pool clue is in TMK status but was saved with no ocean clue type, so asking for the
        // claim type finds nothing.
        assertTrue(commonService.getClueIDandName(ClueStatus.TMK.getStatus(), ClueType.OCEAN.getType(),
                OceanClueType.CLAIM.getType(), tag).isEmpty());
        // The name-only picker returns clues of any status and type, but not the student.
        assertEquals(Sets.newHashSet(clue.getId(), pooled.getId()), commonService.getClueIDandName(tag).stream()
                .map(IdAndNameDto::getId).collect(Collectors.toSet()));
        // The all-records picker also returns the student.
        assertEquals(Sets.newHashSet(clue.getId(), pooled.getId(), student.getId()), commonService.getStudentAllIDandName(tag)
                .stream().map(IdAndNameDto::getId).collect(Collectors.toSet()));
    }


    @Test
    void saveBeforeAcceptsACompleteClueAndRefusesMissingOrUnknownFields() {
        StudentBaseDto dto = new StudentBaseDto();
        dto.setName("线索" + tag);
        dto.setMobile(mobile());
        dto.setSchoolId(school.getId());
        dto.setChannelType(ChannelType.PYTJ.getType());
        dto.setSourceDetail("朋友");
        dto.setRelationType(RelationType.MOTHER.getType());
        dto.setGender(0);
        // A complete dto passes without an exception.
        studentCommonService.saveBefore(dto);

        // Each case breaks one field and restores it before the next. A relation type of 9 is not
        // a known type.
        dto.setRelationType(9);
        assertEquals("用户关系类型不存在", assertThrows(BusinessException.class, () -> studentCommonService.saveBefore(dto)).getMessage());
        // Null is accepted for the relation type and for the subject, since the checks that follow
        // get past them to the field under test.
        dto.setRelationType(null);
        dto.setSubjectId(-5L);
        assertEquals("预期课程不存在", assertThrows(BusinessException.class, () -> studentCommonService.saveBefore(dto)).getMessage());
        dto.setSubjectId(null);
        dto.setChannelType(99);
        assertEquals("来源渠道不存在", assertThrows(BusinessException.class, () -> studentCommonService.saveBefore(dto)).getMessage());
        dto.setChannelType(ChannelType.PYTJ.getType());
        dto.setSchoolId(-1L);
        assertEquals("校区不存在", assertThrows(BusinessException.class, () -> studentCommonService.saveBefore(dto)).getMessage());
        dto.setSchoolId(school.getId());
        // A missing mobile is refused with its own message.
        dto.setMobile(null);
        assertEquals("手机号不能为空", assertThrows(BusinessException.class, () -> studentCommonService.saveBefore(dto)).getMessage());
    }


    @Test
    void clueListIsFilteredAndNamedAndAUsersCluesAreCounted() {
        Student mine = clue("线索" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 1);
        Student tmks = clue("电销线索" + tag, mobile(), ClueStatus.TMK, ClueType.PRIVATE, tmk, 0);
        // A pool clue in CLUE status with no owner, which the owner filter must leave out.
        clue("公海" + tag, mobile(), ClueStatus.CLUE, ClueType.OCEAN, null, 0);

        ClueListReqDto query = new ClueListReqDto();
        query.setName(tag);
        query.setStatus(ClueStatus.CLUE.getStatus());
        query.setClueType(ClueType.PRIVATE.getType());
        // Status, type and the adviser's id together narrow the three tag clues down to the
        // adviser's own clue.
        query.setUserIds(Sets.newHashSet(adviser.getId()));
        List<StudentListResponseDto> found = studentCommonService.getClueListByParams(query, new PageDto());
        assertEquals(1, found.size());
        assertEquals(mine.getId(), found.get(0).getId());
        assertEquals(adviser.getName(), found.get(0).getAdviserName());
        // The creator name is the TMK, because the clue helper sets the TMK as creator.
        assertEquals(tmk.getName(), found.get(0).getCreatorName());
        assertEquals(school.getName(), found.get(0).getSchoolName());

        query.setStatus(null);
        query.setClueType(null);
        query.setUserIds(null);
        // Filtering by mobile alone picks out the TMK's clue.
        query.setMobile(tmks.getMobile());
        assertEquals(Sets.newHashSet(tmks.getId()), ids(studentCommonService.getClueListByParams(query, new PageDto())));
        query.setMobile(null);
        // A range that starts tomorrow excludes clues created now.
        query.setStartTime(System.currentTimeMillis() + DAY);
        query.setEndTime(System.currentTimeMillis() + DAY);
        assertTrue(studentCommonService.getClueListByParams(query, new PageDto()).isEmpty());

        // wrapResult fills in owner names on raw rows, here the TMK's name.
        assertEquals(tmk.getName(), studentCommonService.wrapResult(Lists.newArrayList(tmks)).get(0).getTmkName());
        assertEquals(1L, studentCommonService.getClueCountByUserId(adviser.getId()));
        // The TMK made all three.
        assertEquals(3L, studentCommonService.getClueCountByUserId(tmk.getId()));
        // Once the TMK is disabled, counting its clues is refused.
        tmk.setStatus(UserStatus.DISABLED.getStatus());
        userDao.update(tmk, "status");
        assertThrows(BusinessException.class, () -> studentCommonService.getClueCountByUserId(tmk.getId()));
    }


    @Test
    void studentListIsFilteredByNameWechatAndTransformDay() {
        Student bound = student("学员甲" + tag, school);
        bound.setWeixinOpenId("openid-" + tag);
        // Turned into a student three days ago, with an open id set, so it counts as bound.
        bound.setTransformTime(new Date(System.currentTimeMillis() - 3 * DAY));
        studentDao.update(bound, "weixinOpenId", "transformTime");
        Student unbound = student("学员乙" + tag, school);
        unbound.setTransformTime(new Date());
        unbound.setAssistantId(tmk.getId());
        studentDao.update(unbound, "transformTime", "assistantId");
        clue("线索" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 1);

        StudentListReqDto query = new StudentListReqDto();
        query.setName(tag);
        List<StudentListResponseDto> all = studentCommonService.getStudentListByParams(query, new PageDto());
        // The unbound student, created and turned later, is listed before the bound one; the clue
        // is not a student and does not appear.
        assertEquals(Lists.newArrayList(unbound.getId(), bound.getId()), all.stream().map(StudentBaseDto::getId).collect(Collectors.toList()));
        assertEquals(tmk.getName(), all.get(0).getAssistantName());
        // The bound student shows the yes label because its open id was set.
        assertEquals(YesOrNoType.YES.getLabel(), all.get(1).getHasBindWechatStr());

        // Asking for students without a binding leaves only the unbound one.
        query.setBindWechat(YesOrNoType.NO.getType());
        assertEquals(Sets.newHashSet(unbound.getId()), ids(studentCommonService.getStudentListByParams(query, new PageDto())));
        query.setBindWechat(null);
        // The end day is a whole day: a student turned today is found with today's midnight as the end.
        long today = dayStart(System.currentTimeMillis());
        // The start is yesterday's midnight, so the bound student, turned three days ago, falls
        // outside the range.
        query.setStartTime(today - DAY);
        query.setEndTime(today);
        assertEquals(Sets.newHashSet(unbound.getId()), ids(studentCommonService.getStudentListByParams(query, new PageDto())));
    }

    /**
     * Midnight of the given instant in the JVM's default time zone. For example, 14:35 on some day
     * becomes that day's 00:00:00.000.
     */
    private static long dayStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    @Test
    void wechatListsFindMyCluesAndStudentsByNameOrMobile() {
        Student mine = clue("线索" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 1);
        clue("电销" + tag, mobile(), ClueStatus.TMK, ClueType.PRIVATE, tmk, 0);
        Student student = student("学员" + tag, school);
        student.setAssistantId(adviser.getId());
        studentDao.update(student, "assistantId");
        // A tag student with no assistant set, which the assistant filter must leave out.
        student("别人的学员" + tag, school);

        ClueListReqDto query = new ClueListReqDto();
        // The name filter is given the mobile without its first three digits, so the name field
        // also matches part of a mobile.
        query.setName(mine.getMobile().substring(3));
        query.setUserIds(Sets.newHashSet(adviser.getId()));
        query.setStatus(ClueStatus.CLUE.getStatus());
        query.setClueType(ClueType.PRIVATE.getType());
        List<StudentListResponseDto> clues = studentCommonService.getWechatClueListByParams(query, new PageDto());
        assertEquals(Sets.newHashSet(mine.getId()), ids(clues));
        assertEquals(adviser.getName(), clues.get(0).getAdviserName());
        // The same query in TMK status finds nothing. The adviser's clue is in CLUE status, and
        // the TMK-stage clue is not the adviser's.
        query.setStatus(ClueStatus.TMK.getStatus());
        assertTrue(studentCommonService.getWechatClueListByParams(query, new PageDto()).isEmpty());

        // The student query takes a raw parameter map. assistantIds limits the results to students
        // whose assistant is the adviser.
        Map<String, Object> params = Maps.newHashMap();
        params.put("name", tag);
        params.put("assistantIds", Sets.newHashSet(adviser.getId()));
        List<StudentListResponseDto> students = studentCommonService.getWechatStudentListByParams(params, new PageDto());
        assertEquals(Sets.newHashSet(student.getId()), ids(students));
        assertEquals(adviser.getName(), students.get(0).getAssistantName());
    }


    @Test
    void studentMobilesListEachNumberWithItsRelation() {
        Student student = student("学员" + tag, school);
        student.setRelationType(RelationType.STUDENT.getType());
        student.setContactsName("父亲" + tag);
        student.setContactsMobile(mobile());
        student.setContactsRelationType(RelationType.FATHER.getType());
        // The second contact number is blank, so it is left out and the list has two entries.
        student.setContacts2Mobile(" ");
        studentDao.update(student, "relationType", "contactsName", "contactsMobile", "contactsRelationType", "contacts2Mobile");

        // The student's own number comes first and carries the student's relation. The contact
        // follows with the contact's name and relation.
        List<CallMobileRespDto> mobiles = studentCommonService.getStudentMobiles(student.getId());
        assertEquals(2, mobiles.size());
        assertEquals(student.getMobile(), mobiles.get(0).getMobile());
        assertEquals(RelationType.STUDENT.getLabel(), mobiles.get(0).getRelationTypeStr());
        assertEquals("父亲" + tag, mobiles.get(1).getName());
        assertEquals(RelationType.FATHER.getLabel(), mobiles.get(1).getRelationTypeStr());
        assertThrows(BusinessException.class, () -> studentCommonService.getStudentMobiles(-1L));
    }


    @Test
    void teachGoalAndExamPlansAreSavedAndRead() {
        Student student = student("学员" + tag, school);
        // Before any save the student has no goal, and the result is null.
        assertNull(teachGoalService.getStudentTeachGoal(student.getId()));
        TeachGoalBase goal = new TeachGoalBase();
        goal.setStudentId(student.getId());
        goal.setTotal(7.5);
        goal.setListening(7.0);
        goal.setReading(8.0);
        goal.setWriting(6.5);
        goal.setSpeaking(6.0);
        goal.setIsAssure(YesOrNoType.YES.getType());
        long id = teachGoalService.addStudentTeachGoal(goal);

        // A second save changes only what it carries.
        TeachGoalBase change = new TeachGoalBase();
        change.setStudentId(student.getId());
        change.setWriting(7.0);
        change.setIsAssure(YesOrNoType.NO.getType());
        // A second save for the same student returns the same id, so the goal is updated rather
        // than added.
        assertEquals(id, teachGoalService.addStudentTeachGoal(change));
        TeachGoalResp read = teachGoalService.getStudentTeachGoal(student.getId());
        // The total and reading scores, which were not sent, keep their first values; writing
        // takes the new 7.0.
        assertEquals(7.5, read.getTotal());
        assertEquals(7.0, read.getWriting());
        assertEquals(8.0, read.getReading());
        assertEquals("未参加保分协议", read.getIsAssureStr());
        // A goal for a student id that matches no row is refused.
        goal.setStudentId(-1L);
        assertThrows(BusinessException.class, () -> teachGoalService.addStudentTeachGoal(goal));

        StudentExamPlan plan = new StudentExamPlan();
        plan.setStudentId(student.getId());
        Map<String, Object> exam = Maps.newHashMap();
        exam.put("exam", "雅思");
        exam.put("score", 7.5);
        plan.setPlans(Lists.newArrayList(exam));
        // A plan without an id is inserted and its new id is returned.
        Long planId = studentExamPlanService.saveOrUpdate(plan);
        assertEquals(Lists.newArrayList(exam), studentExamPlanService.getExamPlanDetail(planId).getPlans());

        // Saving a plan again replaces it under a new id.
        exam.put("score", 8.0);
        plan.setId(planId);
        Long newId = studentExamPlanService.saveOrUpdate(plan);
        // The old id no longer reads back, and the student has exactly one plan, under the new id,
        // holding the changed score.
        assertNull(studentExamPlanService.getExamPlanDetail(planId));
        List<StudentExamPlan> plans = studentExamPlanService.getStudentExamPlans(student.getId());
        assertEquals(1, plans.size());
        assertEquals(newId, plans.get(0).getId());
        assertEquals(Lists.newArrayList(exam), plans.get(0).getPlans());
        // A null plan is refused.
        assertThrows(BusinessException.class, () -> studentExamPlanService.saveOrUpdate(null));
    }


    @Test
    void learningTasksAreAddedListedEditedAndDeletedAndTheStudentIsTold() {
        Student student = student("学员" + tag, school);
        student.setAssistantId(tmk.getId());
        studentDao.update(student, "assistantId");
        String openId = "openid-stu-" + tag;
        // Binds the open id to the student by mobile, so task notices have somewhere to go.
        studentCommonService.getAndUpdateStudent(student.getMobile(), openId);

        // Midnight thirty days ahead, so the tasks fall well in the future.
        long day = dayStart(System.currentTimeMillis() + 30 * DAY);
        LearningTaskAddReqDto add = new LearningTaskAddReqDto();
        add.setStudentId(student.getId());
        add.setTaskDate(day);
        // 09:30:45. The stored start time and the time range both drop the 45 seconds and keep
        // 09:30.
        add.setStartTime(day + 9 * 3600 * 1000L + 30 * 60 * 1000L + 45 * 1000L);
        add.setEndTime(day + 11 * 3600 * 1000L);
        // Repeat is on with unit 0 and count 2. As the date check below shows, this gives two
        // tasks on consecutive days.
        add.setEnableRepeat(1);
        add.setRepeatUnit(0);
        add.setRepeatCount(2);
        add.setRepeatRange(1);
        add.setSubtasks(Lists.newArrayList(subtask(1, "听第" + tag + "套"), subtask(3, "读两篇")));
        // validate is the dto's own check, run here as a caller would before adding.
        add.validate();
        learningTaskService.addLearningTask(add);

        assertEquals(2, learningTaskService.getLearningTaskCount(student.getId()));
        List<LearningTaskListRespDto> tasks = learningTaskService.getLearningTaskList(student.getId(), new PageDto());
        assertEquals(Sets.newHashSet(day, day + DAY), tasks.stream().map(LearningTaskListRespDto::getTaskDate).collect(Collectors.toSet()));
        LearningTaskListRespDto first = tasks.stream().filter(t -> t.getTaskDate() == day).findFirst().get();
        assertEquals("09:30~11:00", first.getTimeRangeStr());
        assertEquals(day + 9 * 3600 * 1000L + 30 * 60 * 1000L, first.getStartTime().longValue());
        // The content joins each subtask's type label and text with "; ". Type 1 shows as
        // listening and type 3 as reading.
        assertEquals("听力: 听第" + tag + "套; 阅读: 读两篇", first.getContent());
        assertEquals("阅读", first.getSubtasks().get(1).getTypeStr());
        assertEquals(tmk.getName(), first.getAssistantName());
        // Each new task sends one template to the student's open id: two tasks, two messages. The
        // first message names the student and the logged-in adviser and gives the count of 2.
        List<Map<String, Object>> sent = StandInServer.sentWechatTemplates(openId);
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).get("data").toString().contains(student.getName() + "同学," + adviser.getName() + "老师安排了2个新的学习任务"));

        // The dated list holds the tasks that end within the bounds.
        List<LearningTaskListRespDto> firstDay = learningTaskService.getLearningTaskList(student.getId(), new Date(day),
                new Date(day + DAY - 1), new PageDto());
        assertEquals(Lists.newArrayList(first.getId()), firstDay.stream().map(LearningTaskListRespDto::getId).collect(Collectors.toList()));

        StudentLearningSubtask extra = new StudentLearningSubtask();
        extra.setType(4);
        extra.setContent("写一篇" + tag);
        // Only the new type 4 subtask is sent in the edit.
        first.setSubtasks(Lists.newArrayList(extra));
        // The end moves one hour later, from 11:00 to 12:00.
        first.setEndTime(first.getEndTime() + 3600 * 1000L);
        learningTaskService.editLearningTask(first);
        LearningTaskListRespDto edited = learningTaskService.getLearningTaskList(student.getId(), new Date(day),
                new Date(day + DAY - 1), null).get(0);
        assertEquals("09:30~12:00", edited.getTimeRangeStr());
        // The two existing subtasks remain and the new one is added, giving three; sending a list
        // does not replace the ones already there.
        assertEquals(3, edited.getSubtasks().size());
        // The edit sends one more template, three in all.
        assertEquals(3, StandInServer.sentWechatTemplates(openId).size());
        // A subtask of another task is refused, and the refused edit leaves nothing behind.
        LearningTaskListRespDto second = tasks.stream().filter(t -> t.getTaskDate() != day).findFirst().get();
        // The subtask belongs to the first task, so this edit of the second task is refused.
        second.setSubtasks(Lists.newArrayList(edited.getSubtasks().get(0)));
        second.getSubtasks().get(0).setContent("改" + tag);
        second.setEndTime(second.getEndTime() + 3600 * 1000L);
        assertThrows(BusinessException.class, () -> learningTaskService.editLearningTask(second));
        // The first task's content is unchanged, and the second task's time range is still
        // 09:30~11:00, so the refused edit changed neither.
        assertEquals(edited.getContent(), learningTaskService.getLearningTaskList(student.getId(), new Date(day), new Date(day + DAY - 1), null).get(0).getContent());
        assertEquals("09:30~11:00", learningTaskService.getLearningTaskList(student.getId(), new Date(day + DAY), new Date(day + 2 * DAY - 1), null).get(0).getTimeRangeStr());

        // Deleting an existing task returns true and the count drops to one; an unknown id returns
        // false.
        assertTrue(learningTaskService.deleteLearningTask(first.getId()));
        assertEquals(1, learningTaskService.getLearningTaskCount(student.getId()));
        assertFalse(learningTaskService.deleteLearningTask(-1L));
        // An edit without an id is refused.
        first.setId(null);
        assertThrows(BusinessException.class, () -> learningTaskService.editLearningTask(first));
        // A weekly repeat without weekdays falls on the start day's weekday.
        add.setRepeatUnit(1);
        // The same request with unit 1 adds two more tasks, taking the count from 1 to 3.
        learningTaskService.addLearningTask(add);
        assertEquals(3, learningTaskService.getLearningTaskCount(student.getId()));
        // An unknown repeat unit of 9 fails validation.
        add.setRepeatUnit(9);
        assertThrows(BusinessException.class, add::validate);
        // An end time before the start time fails validation.
        add.setEndTime(add.getStartTime() - 1);
        assertThrows(BusinessException.class, add::validate);
    }

    /**
     * Builds a subtask dto from a type number and a text.
     */
    private static LearningSubtaskAddDto subtask(int type, String content) {
        LearningSubtaskAddDto subtask = new LearningSubtaskAddDto();
        subtask.setType(type);
        subtask.setContent(content);
        return subtask;
    }


    @Test
    void studentsAndParentsBindAndUnbindWechat() {
        Student student = student("学员" + tag, school);
        String parentMobile = mobile();
        student.setContactsMobile(parentMobile);
        studentDao.update(student, "contactsMobile");
        String openId = "openid-stu-" + tag;
        String parentOpenId = "openid-par-" + tag;

        // Looking up by mobile binds the open id and returns the student, who can then be found by
        // that open id.
        assertEquals(Sets.newHashSet(student.getId()), studentIds(studentCommonService.getAndUpdateStudent(student.getMobile(), openId)));
        assertEquals(Sets.newHashSet(student.getId()), studentIds(studentCommonService.getStudentByOpenId(openId)));
        assertEquals(openId, studentDao.getStudentById(student.getId()).getWeixinOpenId());
        // The parent is bound through the student's contact mobile.
        studentCommonService.getAndUpdateStudentParent(parentMobile, parentOpenId);
        // Binding the parent again keeps one binding.
        studentCommonService.getAndUpdateStudentParent(parentMobile, parentOpenId);
        // After two bindings there is still one record for the parent role.
        assertEquals(1, wechatMobileDao.getWechatMobilesByOpenId(parentOpenId, UserRole.PARENT.getRole()).size());
        assertEquals(Sets.newHashSet(student.getId()), studentIds(studentCommonService.getStudentParentByOpenId(parentOpenId)));
        // The parent's open id does not find the student through the student lookup.
        assertTrue(studentCommonService.getStudentByOpenId(parentOpenId).isEmpty());

        studentCommonService.modifyHeadImg(student.getId(), "http://img/" + tag);
        assertEquals("http://img/" + tag, studentDao.getStudentById(student.getId()).getPic());

        // Unbinding clears the student's open id to null, so the open id no longer finds anyone.
        studentCommonService.unbindWechat(student.getId(), student.getMobile());
        assertTrue(studentCommonService.getStudentByOpenId(openId).isEmpty());
        assertNull(studentDao.getStudentById(student.getId()).getWeixinOpenId());
        // The parent's binding is removed separately, by role and open id.
        studentCommonService.unbindParentWechat(student.getId(), UserRole.PARENT.getRole(), parentOpenId);
        assertTrue(studentCommonService.getStudentParentByOpenId(parentOpenId).isEmpty());

        // A blank open id is refused, as is a head image for an id that matches no row.
        assertThrows(BusinessException.class, () -> studentCommonService.getStudentByOpenId(" "));
        assertThrows(BusinessException.class, () -> studentCommonService.modifyHeadImg(-1L, "x"));
    }

    private static Set<Long> studentIds(List<Student> students) {
        return students.stream().map(Student::getId).collect(Collectors.toSet());
    }


    @Test
    void followTasksOfAClueAreSortedIntoPastTodayFutureAndDone() {
        Student clue = clue("线索" + tag, mobile(), ClueStatus.CLUE, ClueType.PRIVATE, adviser, 1);
        long now = System.currentTimeMillis();
        // Created due tomorrow, then moved a day into the past directly through the DAO, to get an
        // overdue task.
        Long past = followTask(clue, "昨天" + tag, now + DAY);
        // A day goes by.
        BackLog overdue = backLogDao.getById(past);
        overdue.setExpireTime(new Date(now - DAY));
        backLogDao.update(overdue, "expireTime");
        // Due one second before tonight's midnight, so it falls in today's list.
        Long today = followTask(clue, "今天" + tag, dayStart(now) + DAY - 1000);
        Long future = followTask(clue, "明天" + tag, now + 2 * DAY);
        Long done = followTask(clue, "完成" + tag, now + 3 * DAY);
        // Marked as succeeded, so it goes to the completed list even though its due time is still
        // three days away.
        backLogService.mark(done, BackLogStatus.SUCC.getStatus());

        FollowTaskListAllDto tasks = followTaskService.getFollowTasks(clue.getId());
        assertEquals(past, tasks.getExpireList().get(0).getId());
        assertEquals(today, tasks.getTodayList().get(0).getId());
        assertEquals(future, tasks.getFutureList().get(0).getId());
        assertEquals(done, tasks.getCompletedList().get(0).getId());
        // The principal name comes from the charger set in followTask, which is the adviser.
        assertEquals(adviser.getName(), tasks.getTodayList().get(0).getPrincipalName());
        // The future list holds only the task due in two days; the finished task is not counted
        // there.
        assertEquals(1, tasks.getFutureList().size());
        assertThrows(BusinessException.class, () -> followTaskService.getFollowTasks(-1L));
    }

    /** A to-do of the logged-in adviser about the clue, due at the given time. */
    private Long followTask(Student clue, String title, long expireTime) {
        BackLogAddReq req = new BackLogAddReq();
        req.setChargerId(adviser.getId());
        req.setRelateUsers(clue.getId());
        req.setTitle(title);
        req.setContent(title);
        req.setExpireTime(expireTime);
        backLogService.saveOrUpdate(req);
        return req.getId();
    }
}
