/*
 * Drives the clue services end to end as a logged-in caller and checks the results in the stored
 * rows, the clue's comments and the users' received messages. Before each test a fresh school is
 * created, with staff named with a per-test tag, and a CRM rule is saved that puts one TMK and the
 * two advisers in the round-robin lists. Helpers add clues through the service (clue, tmkClue,
 * claimable), move their timestamps back (age) and reread them (reload, named), so the scheduled
 * batches in ClueTaskService can be run on demand. Tests switch the logged-in user with login()
 * part way through, and every later service call acts as that user. Import tests upload generated
 * Excel or CSV bytes and poll the upload task; export tests parse the workbook written into a mock
 * response.
 */
package com.ixtavan.wedo.biz.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.biz.student.dto.ClueImportReqDto;
import com.ixtavan.wedo.biz.student.dto.ClueTitleReqDto;
import com.ixtavan.wedo.biz.student.service.ClueService;
import com.ixtavan.wedo.biz.student.service.ClueTaskService;
import com.ixtavan.wedo.biz.student.service.ExportClueService;
import com.ixtavan.wedo.common.enums.AllocationType;
import com.ixtavan.wedo.common.enums.AutoAllocClueType;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.ConsultStatus;
import com.ixtavan.wedo.common.enums.FromTmkStatus;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.OceanClueType;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.ShowInfoType;
import com.ixtavan.wedo.common.enums.StudyPhase;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.student.dao.ClueDao;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.system.po.SystemRule;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.upload.dao.UploadRecordDao;
import com.ixtavan.wedo.sal.message.service.MessageQueryService;
import com.ixtavan.wedo.sal.student.dto.ClueAddReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueListReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueListResponseDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;
import com.ixtavan.wedo.sal.system.dto.CRMSystemRuleAddDto;
import com.ixtavan.wedo.sal.system.service.SystemRuleService;
import com.ixtavan.wedo.sal.upload.dto.TaskStatus;
import com.ixtavan.wedo.sal.upload.service.UploadService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Clues through the start's context, as a caller: a head of school with a TMK, two advisers
 * and a market under them. Each test sets its own CRM rule, with the two advisers in the round-robin list.
 */
class ClueJobsTest extends JobsTestBase {

    /**
     * One minute in milliseconds, the unit that age() and the visit times in these tests work in.
     */
    private static final long MINUTE = 60 * 1000L;
    /**
     * 24 × 60 × 60,000 = 86,400,000 ms. The 30-day and 7-day checks are set up with multiples of
     * this value.
     */
    private static final long DAY = 24 * 60 * MINUTE;

    @Autowired private ClueService clueService;
    @Autowired private ClueTaskService clueTaskService;
    @Autowired private ExportClueService exportClueService;
    @Autowired private UploadService uploadService;
    @Autowired private UploadRecordDao uploadRecordDao;
    @Autowired private SystemRuleService systemRuleService;
    @Autowired private MessageQueryService messageQueryService;
    /**
     * Used to reread rows and to write single fields straight to the table, bypassing the
     * service's rules, so a test can set up a state such as a claimable clue, an aged allocation
     * or a missing adviser.
     */
    @Autowired private ClueDao clueDao;
    @Autowired private StudentCommentDao studentCommentDao;

    /**
     * Suffix from tag(), added to every school, user and clue name created here. listReq filters
     * by it, so the exact-set assertions on lists only meet clues made in the same test.
     */
    private String tag;
    private School school;
    private User head;
    private User tmk;
    private User adviser1;
    private User adviser2;
    private User market;

    @BeforeEach
    void logInAsHeadOfSchool() throws Exception {
        // The tag must be set first, because every name below is built from it.
        tag = tag();
        school = school("校区" + tag);
        // The head is passed -1L where every other user is passed head's id. The list tests rely
        // on that tree: the head sees what these users hold, and a director with -1L who is not
        // head sees none of it without extra codes.
        head = user("校长" + tag, -1L, role("校长" + tag, RoleType.MASTER), school);
        tmk = user("电销" + tag, head.getId(), role("电销" + tag, RoleType.TMK, PermissionCode.CLUE_OCEAN_SCHOOL), school);
        // Both advisers share one role. Its invalid-pool code is what lets adviser2, who never
        // held the clue, restore an invalid clue that the head and the TMK are refused.
        Role adviserRole = role("顾问" + tag, RoleType.ADVISER, PermissionCode.CLUE_OCEAN_SCHOOL,
                PermissionCode.CLUE_INVALID_SCHOOL);
        adviser1 = user("顾问甲" + tag, head.getId(), adviserRole, school);
        adviser2 = user("顾问乙" + tag, head.getId(), adviserRole, school);
        market = user("市场" + tag, head.getId(), role("市场" + tag, RoleType.MARKET), school);
        // Logs in before saving the rule and before any clue is added, so the creator, and with it
        // the market id of clues added in tests, is the head by default.
        login(head);
        // A 10-minute first-follow limit. The follow-up tests age clues by 20 minutes to pass it
        // and by 5 minutes to stay within it.
        crmRule(10);
    }

    /** The CRM rule: the first follow-up within the minutes given, 30 days to win, 7 days between follow-ups. */
    private void crmRule(Integer maxFirstFollowMinutes) throws Exception {
        // On a first run no rule may exist yet, so the id stays null and the first save creates
        // one.
        SystemRule saved = systemRuleService.getRule();
        CRMSystemRuleAddDto rule = new CRMSystemRuleAddDto();
        rule.setId(saved == null ? null : saved.getId());
        // Emptied first, so that the new round-robin rows come in the order of the lists.
        systemRuleService.saveOrUpDateCrmRue(rule);
        // The id is read back after the first save because that save may have just created the
        // row.
        rule.setId(systemRuleService.getRule().getId());
        rule.setTmkAllotList(Lists.newArrayList(tmk.getId()));
        // The list order decides the turns. With [adviser1, adviser2], three AUTO clues go to
        // adviser1, adviser2 and adviser1 again, as the first test asserts.
        rule.setCcAllotList(Lists.newArrayList(adviser1.getId(), adviser2.getId()));
        // Passing null turns the first-follow batch off.
        // firstFollowUpBatchIsOffWithoutALimitAndLeavesFollowedClues shows an overdue clue left
        // with its adviser under null and moved once the rule is 10 again.
        rule.setMaxCCFirstFollowTime(maxFirstFollowMinutes);
        rule.setMaxCCFollowTime(30);
        // The batch test relies on these limits. Last followed 8 days ago is over 7, so the clue
        // is released, and 2 days ago is kept. Allocated 31 days ago is over 30, so the clue is
        // released.
        rule.setMaxCCExpireTime(7);
        rule.validate();
        systemRuleService.saveOrUpDateCrmRue(rule);
    }

    /**
     * Builds an add request that passes validation. The refusal tests then blank or break one
     * field at a time, such as the allocation type or the source detail.
     */
    private ClueAddReqDto clueReq(String name, School of, AllocationType allocation) {
        ClueAddReqDto req = new ClueAddReqDto();
        req.setName(name + tag);
        // A new mobile for each request, so that clues added in the same test do not share a
        // number.
        req.setMobile(mobile());
        req.setSchoolId(of.getId());
        req.setChannelType(ChannelType.ZDDX.getType());
        req.setSourceDetail("到校咨询");
        // A null allocation is passed through as null, which the service refuses.
        req.setAllocationType(allocation == null ? null : allocation.getType());
        return req;
    }

    /** A clue added by the current user through the service; its row. */
    private Student clue(String name, AllocationType allocation) {
        // Adds the clue at the fixture's school.
        return clue(name, school, allocation);
    }

    private Student clue(String name, School of, AllocationType allocation) {
        // The service returns only the new id. The row is read back so the test can assert the
        // values the service filled in, such as adviser, clue type, status and market.
        long id = clueService.addClueInfo(LoginUtil.getCurrentUser(), clueReq(name, of, allocation));
        return clueDao.getById(id);
    }

    /** A TMK clue imported by the creator: in the creator's private pool when a TMK, else in the TMK pool. */
    private Student tmkClue(String name, User creator) {
        ClueImportReqDto req = new ClueImportReqDto();
        req.setName(name + tag);
        req.setMobile(mobile());
        req.setSchoolId(school.getId());
        req.setChannelType(ChannelType.ZDDX.getType());
        req.setSourceDetail("导入");
        req.setAutoAllocClueType(AutoAllocClueType.TMK.getType());
        // The creator and the market are passed explicitly rather than taken from the login. The
        // import returns nothing that is used, so the clue is found again by its tagged name.
        clueService.importClueInfos(req, creator.getId(), market.getId());
        return named(name + tag);
    }

    private Student named(String name) {
        // Takes the first row matching the name, relying on the tag to make the name unique. If no
        // row matches, get(0) throws, which fails the calling test.
        return clueDao.getClueListParams(Collections.singletonMap("name", name), null).get(0);
    }

    private Student reload(Student clue) {
        // Returns a fresh copy of the row. Tests call it again after each service call, because
        // Student objects read earlier keep their old field values.
        return clueDao.getById(clue.getId());
    }

    /** Moves the clue's adviser (and TMK) allocation and its last follow-up back in time. */
    private void age(Student clue, long allocatedAgo, Long followedAgo) {
        // The row is reloaded so the update below writes current values in its three named
        // columns, not the stale ones of the caller's copy.
        Student row = reload(clue);
        Date now = new Date();
        // An allocation time is moved only when there is a holder (id > 0). With no holder, the
        // column is still written but keeps its stored value.
        if (row.getAdviserId() > 0) {
            row.setAdviserAllocateTime(new Date(now.getTime() - allocatedAgo));
        }
        if (row.getTmkId() > 0) {
            row.setTmkAllocateTime(new Date(now.getTime() - allocatedAgo));
        }
        // For example, age(clue, 5 * DAY + MINUTE, null) puts the allocation 5 days and 1 minute
        // back and clears the last follow-up. The clue then counts 5 days followed and also reads
        // as never followed, which the first-follow batch looks for.
        row.setLastFollowTime(followedAgo == null ? null : new Date(now.getTime() - followedAgo));
        clueDao.update(row, "adviserAllocateTime", "tmkAllocateTime", "lastFollowTime");
    }

    private List<String> comments(Student clue) {
        // Content of every comment row of the clue, with the other filter arguments passed as
        // null. Tests match whole strings or prefixes against this list.
        return studentCommentDao.getCommentList(clue.getId(), null, null, null).stream()
                .map(StudentComment::getContent).collect(Collectors.toList());
    }

    private List<String> notices(User user) {
        // Text of each message the user has received. Tests check that a notice was sent to the
        // expected person.
        return messageQueryService.queryReceiveMessage(user.getId(), null).stream()
                .map(r -> r.getMessageInfo().getContent()).collect(Collectors.toList());
    }

    private static String ids(Student... clues) {
        // Joins ids with commas, the form that every batch method here takes. The tests also pass
        // "1,x" and " " directly to check how the parsing refuses them.
        return Arrays.stream(clues).map(c -> String.valueOf(c.getId())).collect(Collectors.joining(","));
    }

    private static Set<Long> idSet(List<? extends StudentBaseDto> dtos) {
        // Results are compared as id sets, so the order the services return rows in does not
        // matter.
        return dtos.stream().map(StudentBaseDto::getId).collect(Collectors.toSet());
    }

    private static Set<Long> idSet(Student... clues) {
        return Arrays.stream(clues).map(Student::getId).collect(Collectors.toSet());
    }

    private ClueListReqDto listReq(ClueType type) {
        ClueListReqDto req = new ClueListReqDto();
        // Filters by the tag, so only clues from this test are listed.
        req.setName(tag);
        req.setClueType(type.getType());
        return req;
    }

    private static void refused(String message, org.junit.jupiter.api.function.Executable job) {
        // Fails unless the job throws a BusinessException with exactly this message. Another
        // exception type, or no exception, fails the assertion inside assertThrows.
        assertEquals(message, assertThrows(BusinessException.class, job).getMessage());
    }


    @Test
    void newCluesGoToTheAdvisersInTurnOrToThePoolAndAreEdited() throws Exception {
        // The first three AUTO clues follow the round robin set in crmRule: adviser1, adviser2,
        // adviser1.
        Student first = clue("甲", AllocationType.AUTO);
        Student second = clue("乙", AllocationType.AUTO);
        Student third = clue("丙", AllocationType.AUTO);
        assertEquals(adviser1.getId().longValue(), first.getAdviserId());
        assertEquals(adviser2.getId().longValue(), second.getAdviserId());
        assertEquals(adviser1.getId().longValue(), third.getAdviserId());
        assertEquals(ClueType.PRIVATE.getType(), first.getClueType());
        assertEquals(ClueStatus.CLUE.getStatus(), first.getStatus());
        // The market id is the creator's id here, because the head added the clue.
        assertEquals(head.getId().longValue(), first.getMarketId());
        assertTrue(comments(first).contains("【" + head.getName() + "】 添加线索 【" + first.getName() + "】"));
        // The newly assigned adviser gets a notice naming the clue and its mobile.
        assertTrue(notices(adviser1).contains("分配给您一条线索, 姓名: {" + first.getName() + "} ,手机号: {" + first.getMobile() + "}"));

        // When the head adds a clue with MANUAL, it goes to the school's pool waiting for
        // allocation, with adviser id 0.
        Student manual = clue("丁", AllocationType.MANUAL);
        assertEquals(ClueType.OCEAN.getType(), manual.getClueType());
        assertEquals(OceanClueType.ALLOCATING.getType(), manual.getOceanClueType());
        assertEquals(0L, manual.getAdviserId());
        // No adviser of the list works at the other school: the clue waits in the pool.
        Student elsewhere = clue("戊", school("分校" + tag), AllocationType.AUTO);
        assertEquals(ClueType.OCEAN.getType(), elsewhere.getClueType());

        login(adviser2);
        // When an adviser adds a clue with MANUAL, they keep it themselves instead of it going to
        // the pool.
        Student own = clue("己", AllocationType.MANUAL);
        assertEquals(adviser2.getId().longValue(), own.getAdviserId());
        assertEquals(ClueType.PRIVATE.getType(), own.getClueType());

        login(head);
        StudentBaseDto edit = new StudentBaseDto();
        // The edit starts from a copy of the row, so fields the test does not set are sent back
        // with their stored values.
        StudentBaseDto.toDto(edit, first);
        edit.setName("甲改" + tag);
        edit.setStudySchool("一中");
        // Setting the recommend and intermediary flags with a name is what produces the
        // recommendation comment checked below.
        edit.setCanRecommend(1);
        edit.setHasIntermediary(1);
        edit.setIntermediaryName("中介" + tag);
        clueService.editClueInfo(edit, ClueStatus.CLUE.getStatus(), ClueType.PRIVATE.getType());
        // first still holds the name from before the edit, and that old name is the one the
        // comment is matched against.
        assertTrue(comments(first).contains("【" + head.getName() + "】推荐线索【" + first.getName() + "】到中介【中介" + tag + "】"));
        assertEquals("甲改" + tag, reload(first).getName());
        assertEquals("一中", reload(first).getStudySchool());
        // Editing the details leaves the adviser unchanged.
        assertEquals(adviser1.getId().longValue(), reload(first).getAdviserId());

        clueService.modifyConsultStatus(first.getId(), ConsultStatus.VISITED.getType());
        clueService.modifyStudyPhase(first.getId(), StudyPhase.RED_APPLE.getType());
        assertEquals(ConsultStatus.VISITED.getType(), reload(first).getConsultStatus());
        assertEquals(StudyPhase.RED_APPLE.getType(), reload(first).getStudyPhase());
        // Marking the clue as visited sends its adviser a notice, and that notice already uses the
        // edited name.
        assertTrue(notices(adviser1).contains("线索{甲改" + tag + "}已到访"));
    }

    @Test
    void clueAddAndEditRefuseMissingFieldsWrongStatusOtherAdvisersAndUnknownValues() throws Exception {
        refused("请选择分配方式", () -> clueService.addClueInfo(LoginUtil.getCurrentUser(), clueReq("甲", school, null)));
        ClueAddReqDto unknown = clueReq("甲", school, AllocationType.AUTO);
        // An allocation type value the service does not accept, so it is refused separately from
        // the null case above.
        unknown.setAllocationType(9);
        refused("分配方式不存在", () -> clueService.addClueInfo(LoginUtil.getCurrentUser(), unknown));
        ClueAddReqDto noSource = clueReq("甲", school, AllocationType.AUTO);
        noSource.setSourceDetail(null);
        refused("来源明细不能为空", () -> clueService.addClueInfo(LoginUtil.getCurrentUser(), noSource));

        Student clue = clue("乙", AllocationType.AUTO);
        StudentBaseDto edit = new StudentBaseDto();
        StudentBaseDto.toDto(edit, clue);
        // The clue has CLUE status, so an edit that claims TMK status is refused.
        refused("线索状态不正确", () -> clueService.editClueInfo(edit, ClueStatus.TMK.getStatus(), 0));
        login(adviser2);
        // The clue went to adviser1 in turn, so adviser2 may not edit it.
        refused("无权操作该线索", () -> clueService.editClueInfo(edit, ClueStatus.CLUE.getStatus(), 0));

        // Still logged in as adviser2. Each refusal is checked for unknown codes (99) and for an
        // id with no row (-1).
        refused("不识别的跟进状态", () -> clueService.modifyConsultStatus(clue.getId(), 99));
        refused("不识别的意向级别", () -> clueService.modifyStudyPhase(clue.getId(), 99));
        refused("线索不存在", () -> clueService.modifyConsultStatus(-1L, ConsultStatus.VISITED.getType()));
        // Consult status is still 0, so none of the refused calls wrote to the row.
        assertEquals(0, reload(clue).getConsultStatus());
    }


    @Test
    void clueDetailAndHeaderCountTheDaysFollowedAndLeftFromTheCrmRule() throws Exception {
        Student clue = clue("甲", AllocationType.AUTO);
        // The extra minute keeps the allocation past five full days, so the followed count is 5
        // and not 4 on a slow run. With the rule's 30 days, 30 − 5 = 25 days are left.
        age(clue, 5 * DAY + MINUTE, null);

        ClueListResponseDto detail = clueService.detailClueInfo(clue.getId());
        assertEquals(5, detail.getFollowedDate().intValue());
        assertEquals(30 - 5, detail.getLeftFollowDate().intValue());
        assertEquals(adviser1.getName(), detail.getAdviserName());
        assertEquals(head.getName(), detail.getCreatorName());
        assertEquals(school.getName(), detail.getSchoolName());
        assertEquals(ChannelType.ZDDX.getLabel(), detail.getChannelTypeStr());
        clue.setChannelType(ChannelType.WXLX.getType());
        // Each row gets an assistant id no other row has, the negative of its own id, so the
        // per-assistant count below can only count this clue.
        clue.setAssistantId(-clue.getId());
        clueDao.update(clue, "channelType", "assistantId");
        assertEquals(ChannelType.WXLX.getLabel(), clueService.detailClueInfo(clue.getId()).getChannelTypeStr());
        // Counted for its assistant on the day it was made, not on the day before.
        long made = clue.getCreateTime().getTime();
        Set<Long> assistant = Sets.newHashSet(-clue.getId());
        // The time range is the clue's creation instant at both ends. The count is 1 on that day
        // and absent for the same range one day earlier.
        assertEquals(1, clueDao.getClueCountOfAssistant(assistant, made, made).get(-clue.getId()).intValue());
        assertNull(clueDao.getClueCountOfAssistant(assistant, made - DAY, made - DAY).get(-clue.getId()));

        ClueTitleReqDto title = clueService.titleClueInfo(clue.getId());
        assertEquals(clue.getName(), title.getName());
        assertEquals(school.getName(), title.getSchoolName());
        assertEquals(30 - 5, title.getLastFollowDate());
        // No reminder has been set, so the header reports 0.
        assertEquals(0L, title.getNextRemindTime());

        // Past the rule's 30 days nothing is left.
        age(clue, 31 * DAY, null);
        // After 31 days the detail reports 30 − 31 = −1 days left, while the header on the next
        // line reports 0 for the same clue.
        assertEquals(-1, clueService.detailClueInfo(clue.getId()).getLeftFollowDate().intValue());
        assertEquals(0, clueService.titleClueInfo(clue.getId()).getLastFollowDate());
        refused("线索不存在", () -> clueService.detailClueInfo(-1L));
        refused("线索不存在", () -> clueService.titleClueInfo(-1L));
    }


    @Test
    void poolsAreNarrowedByPermissionCodesAndTheSubordinateTree() throws Exception {
        Student first = clue("甲", AllocationType.AUTO);
        Student second = clue("乙", AllocationType.AUTO);
        Student pooled = clue("丙", AllocationType.MANUAL);
        // A TMK who imports a clue keeps it in their private pool. When the head imports one, it
        // goes to the TMK pool instead.
        Student tmks = tmkClue("丁", tmk);
        Student tmkPool = tmkClue("戊", head);

        // The head sees what the staff under them hold.
        PageDto page = new PageDto();
        // Passing a page object with true fills its count, and the count matches the two private
        // clues.
        assertEquals(idSet(first, second), idSet(clueService.getClueCCList(listReq(ClueType.PRIVATE), true, page)));
        assertEquals(2, page.getCount());
        // Only the MANUAL clue sits in the school's pool.
        assertEquals(idSet(pooled), idSet(clueService.getClueCCList(listReq(ClueType.OCEAN), false, null)));
        assertEquals(idSet(tmks), idSet(clueService.getClueTmkList(listReq(ClueType.PRIVATE), false, null)));
        assertEquals(idSet(tmkPool), idSet(clueService.getClueTmkList(listReq(ClueType.OCEAN), false, null)));

        login(adviser1);
        // adviser1 sees only their own clue. The second one is adviser2's.
        assertEquals(idSet(first), idSet(clueService.getClueCCList(listReq(ClueType.PRIVATE), false, null)));
        // The school's pool is open to an adviser with the school code.
        assertEquals(idSet(pooled), idSet(clueService.getClueCCList(listReq(ClueType.OCEAN), false, null)));
        login(tmk);
        assertEquals(idSet(tmks), idSet(clueService.getClueTmkList(listReq(ClueType.PRIVATE), false, null)));
        // Logged in as the TMK, the adviser lists are empty.
        assertTrue(clueService.getClueCCList(listReq(ClueType.PRIVATE), false, null).isEmpty());

        // A director outside the tree sees nothing of it, unless a code opens the whole pool.
        User director = user("总监" + tag, -1L, role("总监" + tag, RoleType.MASTER, PermissionCode.CLUE_MY_ALL,
                PermissionCode.TMK_OCEAN_ALL), school);
        // The director's codes open the whole CC private list and the whole TMK pool. The other
        // two lists stay empty, because the director is outside the head's tree.
        login(director);
        assertEquals(idSet(first, second), idSet(clueService.getClueCCList(listReq(ClueType.PRIVATE), false, null)));
        assertEquals(idSet(tmkPool), idSet(clueService.getClueTmkList(listReq(ClueType.OCEAN), false, null)));
        assertTrue(clueService.getClueTmkList(listReq(ClueType.PRIVATE), false, null).isEmpty());
        assertTrue(clueService.getClueCCList(listReq(ClueType.OCEAN), false, null).isEmpty());

        // Looking up by ids returns CC and TMK clues together, with adviser names filled in.
        List<StudentListResponseDto> byIds = clueService.getClueListByIds(ids(first, tmks), true);
        assertEquals(idSet(first, tmks), idSet(byIds));
        assertEquals(adviser1.getName(), byIds.stream().filter(d -> d.getId().equals(first.getId())).findFirst().get().getAdviserName());
        // An empty id string gives an empty list, not a refusal.
        assertTrue(clueService.getClueListByIds("", false).isEmpty());
    }


    @Test
    void cluesAreMarkedInvalidAndRestoredByTheirHolders() throws Exception {
        Student tmks = tmkClue("甲", tmk);
        Student clue = clue("乙", AllocationType.AUTO);

        login(tmk);
        // Marking a clue invalid stores the reason and clears the TMK, so the clue is no longer
        // held by anyone.
        clueService.setInvalidTmkClue(ids(tmks), "空号");
        assertEquals(ClueType.INVALID.getType(), reload(tmks).getClueType());
        assertEquals("空号", reload(tmks).getInvalidReason());
        assertEquals(0L, reload(tmks).getTmkId());
        // Restoring makes the clue private again, with the caller as its TMK.
        clueService.setValidTmkClue(ids(tmks));
        assertEquals(ClueType.PRIVATE.getType(), reload(tmks).getClueType());
        assertEquals(tmk.getId().longValue(), reload(tmks).getTmkId());

        login(adviser1);
        // The adviser marks their own clue invalid. That clears the adviser and writes the comment
        // checked below.
        clueService.setInvalidCCClue(ids(clue), "不考虑");
        assertEquals(ClueType.INVALID.getType(), reload(clue).getClueType());
        assertEquals(0L, reload(clue).getAdviserId());
        assertTrue(comments(clue).contains("【" + adviser1.getName() + "】 设置销售线索为无效 【" + clue.getName() + "】,无效原因：【不考虑】"));

        // Marked invalid the clue has no adviser: the school's invalid pool is open to the advisers' code alone.
        login(tmk);
        // The TMK role lacks the invalid-pool code that both advisers have, so the TMK is refused.
        refused("无权操作该线索", () -> clueService.setValidCCClue(ids(clue)));
        login(head);
        // The head holds neither a TMK nor an adviser role, so a different refusal is given.
        refused("非TMK或者课程顾问，不能执行此操作", () -> clueService.setValidCCClue(ids(clue)));
        login(adviser2);
        // adviser2 never held this clue, but restoring it makes adviser2 its holder.
        clueService.setValidCCClue(ids(clue));
        assertEquals(ClueType.PRIVATE.getType(), reload(clue).getClueType());
        assertEquals(adviser2.getId().longValue(), reload(clue).getAdviserId());
    }

    @Test
    void invalidMarksRefuseOtherPoolsOthersCluesAndBadIds() throws Exception {
        Student first = clue("甲", AllocationType.AUTO);
        Student second = clue("乙", AllocationType.AUTO);
        login(adviser1);
        // A CC clue passed to the TMK call is refused as a wrong clue.
        refused("线索错误", () -> clueService.setInvalidTmkClue(ids(first), "错"));
        // The batch contains adviser2's clue, so the whole call is refused.
        refused("无权操作该线索", () -> clueService.setInvalidCCClue(ids(first, second), "错"));
        refused("非TMK，不能执行此操作", () -> clueService.setValidTmkClue(ids(first)));
        // A non-numeric id and a blank string each get their own refusal.
        refused("线索集合不正确", () -> clueService.setInvalidCCClue("1,x", "错"));
        refused("请选择线索", () -> clueService.setInvalidCCClue(" ", "错"));
        // After all the refused calls, the clue is still private.
        assertEquals(ClueType.PRIVATE.getType(), reload(first).getClueType());
    }


    @Test
    void cluesAreAllocatedToATmkAnAdviserAndAMarketAndTheAutoPickTakesTurns() throws Exception {
        Student clue = clue("甲", AllocationType.AUTO);
        Student pooled = clue("乙", AllocationType.MANUAL);
        Student tmks = tmkClue("丙", tmk);
        // A second TMK who is not in the rule's list and has no extra codes, used as a
        // reallocation target.
        User tmk2 = user("电销乙" + tag, head.getId(), role("电销乙" + tag, RoleType.TMK), school);

        // Moving the clue from adviser1 to adviser2 writes a comment that names both of them.
        clueService.allocationCCClueToAdviser(ids(clue), adviser2.getId());
        assertEquals(adviser2.getId().longValue(), reload(clue).getAdviserId());
        assertTrue(comments(clue).contains("【" + head.getName() + "】 将销售线索 【" + clue.getName() + "】由【" + adviser1.getName()
                + "】分配给【" + adviser2.getName() + "】"));
        // The same clue is also given a TMK and then a market. Each assignment is checked on its
        // own field.
        clueService.allocationCCClueToTmk(ids(clue), tmk.getId());
        assertEquals(tmk.getId().longValue(), reload(clue).getTmkId());
        clueService.allocationCCClueToMarket(ids(clue), market.getId());
        assertEquals(market.getId().longValue(), reload(clue).getMarketId());
        // Giving a pool clue to a market is a separate call from giving a private clue to one.
        clueService.allocationOceanClueToMarket(ids(pooled), market.getId());
        assertEquals(market.getId().longValue(), reload(pooled).getMarketId());
        clueService.allocationTmkClue(ids(tmks), tmk2.getId());
        assertEquals(tmk2.getId().longValue(), reload(tmks).getTmkId());
        // The new TMK is told of the move, with both the old and the new holder named.
        assertTrue(notices(tmk2).contains("【" + head.getName() + "】 将TMK线索 【" + tmks.getName() + "】由【" + tmk.getName()
                + "】分配给【" + tmk2.getName() + "】"));

        // The pick is the adviser of the list who waited longest; a clue given to them sends them to the back.
        int channel = ChannelType.ZDDX.getType();
        // Since crmRule, adviser1 received 甲 and adviser2 nothing, so adviser2 has waited longest.
        // Asking for the pick does not use it up: otherwise 丁 would go to adviser1 and the next
        // pick would be adviser2.
        assertEquals(adviser2.getId(), clueService.getAutoAllocClue(AutoAllocClueType.Adviser.getType(), channel, school.getId()).getUserId());
        clue("丁", AllocationType.AUTO);
        assertEquals(adviser1.getId(), clueService.getAutoAllocClue(AutoAllocClueType.Adviser.getType(), channel, school.getId()).getUserId());
        // The TMK pick is found with no school given, but the adviser pick is null both with no
        // school and for a school where no adviser from the list works.
        assertEquals(tmk.getId(), clueService.getAutoAllocClue(AutoAllocClueType.TMK.getType(), channel, null).getUserId());
        assertNull(clueService.getAutoAllocClue(AutoAllocClueType.Adviser.getType(), channel, null));
        assertNull(clueService.getAutoAllocClue(AutoAllocClueType.Adviser.getType(), channel, school("分校" + tag).getId()));

        // Each allocation checks the target's role, and each has its own message for a wrong role.
        refused("用户非课程顾问", () -> clueService.allocationCCClueToAdviser(ids(clue), tmk.getId()));
        refused("用户非电销人员", () -> clueService.allocationTmkClue(ids(tmks), adviser1.getId()));
        refused("用户非电销", () -> clueService.allocationCCClueToTmk(ids(clue), market.getId()));
        refused("用户没有市场角色", () -> clueService.allocationCCClueToMarket(ids(clue), adviser1.getId()));
        // -1 matches no user.
        refused("课程顾问不存在", () -> clueService.allocationCCClueToAdviser(ids(clue), -1L));
        // The clue is private, so the call for pool clues is refused.
        refused("无权操作该线索", () -> clueService.allocationOceanClueToMarket(ids(clue), market.getId()));
        login(adviser1);
        // adviser1 no longer holds the clue, so adviser1 may not reallocate it, even to themself.
        refused("无权操作该线索", () -> clueService.allocationCCClueToAdviser(ids(clue), adviser1.getId()));
        assertEquals(adviser2.getId().longValue(), reload(clue).getAdviserId());
    }


    @Test
    void poolCluesAreDispatchedOrClaimed() throws Exception {
        Student waiting = clue("甲", AllocationType.MANUAL);
        Student tmkWaiting = tmkClue("乙", head);
        // The last argument sets the status the clue takes on. CLUE puts it with the adviser, and
        // TMK status below puts it with the TMK.
        clueService.allocationOceanClue(ids(waiting), adviser1.getId(), ClueStatus.CLUE.getStatus());
        assertEquals(ClueType.PRIVATE.getType(), reload(waiting).getClueType());
        assertEquals(adviser1.getId().longValue(), reload(waiting).getAdviserId());
        clueService.allocationOceanClue(ids(tmkWaiting), tmk.getId(), ClueStatus.TMK.getStatus());
        assertEquals(ClueType.PRIVATE.getType(), reload(tmkWaiting).getClueType());
        assertEquals(tmk.getId().longValue(), reload(tmkWaiting).getTmkId());
        // The test checks the type of the first message in the TMK's received list.
        assertEquals(MessageBizType.ALLOT_CLUE_TO_TMK_AGAIN.getType(),
                messageQueryService.queryReceiveMessage(tmk.getId(), null).get(0).getMessageInfo().getBizType());

        // Two pool clues are opened for claiming with no former adviser, one for an adviser and
        // one for the TMK to claim.
        Student open = claimable("丙", null);
        Student openToo = claimable("丁", null);
        login(adviser2);
        // Claiming makes the clue private, held by the claimant, and writes a comment.
        clueService.claimClue(ids(open));
        assertEquals(ClueType.PRIVATE.getType(), reload(open).getClueType());
        assertEquals(adviser2.getId().longValue(), reload(open).getAdviserId());
        assertTrue(comments(open).contains("【" + adviser2.getName() + "】领取销售公海线索 【" + open.getName() + "】"));
        login(tmk);
        // A TMK who claims gets the clue in TMK status, as its TMK.
        clueService.claimClue(ids(openToo));
        assertEquals(ClueStatus.TMK.getStatus(), reload(openToo).getStatus());
        assertEquals(tmk.getId().longValue(), reload(openToo).getTmkId());
    }

    /** A clue in the school's pool that may be claimed, with the adviser that last held it. */
    private Student claimable(String name, User lastAdviser) {
        Student clue = clue(name, AllocationType.MANUAL);
        // The pool state and the last adviser are written straight to the table. The returned
        // object already carries these values.
        clue.setOceanClueType(OceanClueType.CLAIM.getType());
        // An adviser id of 0 means the clue has no last adviser, so anyone eligible may claim it.
        clue.setAdviserId(lastAdviser == null ? 0L : lastAdviser.getId());
        clueDao.update(clue, "oceanClueType", "adviserId");
        return clue;
    }

    @Test
    void claimsRefuseWaitingCluesTheLastAdviserAndOtherRoles() throws Exception {
        Student waiting = clue("甲", AllocationType.MANUAL);
        Student left = claimable("乙", adviser1);
        // The head is still logged in and holds neither role that may claim.
        refused("非TMK或者课程顾问，不能执行此操作", () -> clueService.claimClue(ids(left)));
        // A market user cannot receive a pool clue.
        refused("用户非课程顾问或TMK", () -> clueService.allocationOceanClue(ids(waiting), market.getId(), ClueStatus.CLUE.getStatus()));
        // This clue is open for claiming, not waiting for allocation, so it cannot be dispatched.
        refused("无权操作该线索", () -> clueService.allocationOceanClue(ids(left), adviser2.getId(), ClueStatus.CLUE.getStatus()));
        login(adviser1);
        // A clue waiting for allocation cannot be claimed.
        refused("无权操作该线索", () -> clueService.claimClue(ids(waiting)));
        // The adviser who last held the clue is barred from claiming it back.
        refused("上一次的咨询顾问不能领取线索", () -> clueService.claimClue(ids(left)));
        // After all these refusals, the clue is still in the pool.
        assertEquals(ClueType.OCEAN.getType(), reload(left).getClueType());
    }


    @Test
    void tmkBooksAVisitAndHandsTheClueToAnAdviserWhoMayReturnIt() throws Exception {
        Student clue = tmkClue("甲", tmk);
        Student manual = tmkClue("乙", tmk);
        login(tmk);
        // A visit two days ahead satisfies the rule that the time must be in the future.
        long visit = System.currentTimeMillis() + 2 * DAY;
        clueService.setCluePetitionTime(visit, clue.getId());
        clueService.setCluePetitionTime(visit, manual.getId());
        // The check is in whole seconds, so any sub-second difference in the stored time does not
        // matter.
        assertEquals(visit / 1000, reload(clue).getPetitionTime().getTime() / 1000);

        // AUTO hands the clue to the next adviser in turn, adviser1. The clue becomes CLUE status
        // and is flagged as coming from a TMK.
        clueService.transferToAdviser(clue.getId(), AllocationType.AUTO.getType());
        Student transferred = reload(clue);
        assertEquals(ClueStatus.CLUE.getStatus(), transferred.getStatus());
        assertEquals(adviser1.getId().longValue(), transferred.getAdviserId());
        assertEquals(FromTmkStatus.YES.getValue(), transferred.getIsFromtmk());
        assertTrue(notices(adviser1).contains("【" + tmk.getName() + "】将TMK线索 【" + clue.getName() + "】分配给课程顾问 【"
                + adviser1.getName() + "】"));
        // MANUAL puts the handed-over clue in the pool instead, already in CLUE status.
        clueService.transferToAdviser(manual.getId(), AllocationType.MANUAL.getType());
        assertEquals(ClueType.OCEAN.getType(), reload(manual).getClueType());
        assertEquals(ClueStatus.CLUE.getStatus(), reload(manual).getStatus());

        login(adviser2);
        // Only the adviser who holds the clue may return it.
        refused("无权操作该线索", () -> clueService.returnToTmk(ids(clue)));
        login(adviser1);
        // Returning the clue puts it back in TMK status with the same TMK, clears the adviser and
        // notifies the TMK.
        clueService.returnToTmk(ids(clue));
        Student returned = reload(clue);
        assertEquals(ClueStatus.TMK.getStatus(), returned.getStatus());
        assertEquals(0L, returned.getAdviserId());
        assertEquals(tmk.getId().longValue(), returned.getTmkId());
        assertTrue(notices(tmk).contains("【" + adviser1.getName() + "】将销售线索【" + clue.getName() + "】退回给TMK 【"
                + tmk.getName() + "】"));
    }

    @Test
    void handOverRefusesPastVisitsNoVisitAdviserCluesAndCluesNotFromATmk() throws Exception {
        Student clue = tmkClue("甲", tmk);
        Student adviserClue = clue("乙", AllocationType.AUTO);
        login(tmk);
        // A visit time in the past is refused, and without a visit time the clue cannot be handed
        // over.
        refused("上访时间必须为未来的某个时间", () -> clueService.setCluePetitionTime(System.currentTimeMillis() - DAY, clue.getId()));
        refused("线索没有设置上访时间", () -> clueService.transferToAdviser(clue.getId(), AllocationType.AUTO.getType()));
        clueService.setCluePetitionTime(System.currentTimeMillis() + DAY, clue.getId());
        // 9 is an allocation value the handover refuses.
        refused("分配方式不合法", () -> clueService.transferToAdviser(clue.getId(), 9));
        // An adviser's own clue never had a TMK, so it cannot be handed over.
        refused("线索非TMK跟进", () -> clueService.transferToAdviser(adviserClue.getId(), AllocationType.AUTO.getType()));
        // A time of 0 clears the visit time and leaves the comment checked below.
        clueService.setCluePetitionTime(0, clue.getId());
        assertTrue(comments(clue).contains("【" + tmk.getName() + "】清除线索上访时间"));
        login(adviser1);
        // The adviser's clue has no TMK to return it to. The refusal names the clue.
        refused("线索(" + adviserClue.getName() + ")无TMK跟进人", () -> clueService.returnToTmk(ids(adviserClue)));
        // The TMK clue was never handed to an adviser, so it cannot be returned.
        refused("线索错误", () -> clueService.returnToTmk(ids(clue)));
        assertEquals(ClueStatus.TMK.getStatus(), reload(clue).getStatus());
    }


    @Test
    void followUpBatchesHandOverdueCluesToTheNextAdviserOrThePool() throws Exception {
        Student unfollowed = clue("甲", AllocationType.AUTO);
        Student fresh = clue("乙", AllocationType.AUTO);
        // 20 minutes is past the 10-minute first-follow limit. 5 minutes is not.
        age(unfollowed, 20 * MINUTE, null);
        age(fresh, 5 * MINUTE, null);
        School branch = school("分校" + tag);
        // This adviser is not in the rule's list. They are logged in only to add the branch clue.
        User branchAdviser = user("分校顾问" + tag, head.getId(), role("分校顾问" + tag, RoleType.ADVISER), branch);
        login(branchAdviser);
        Student alone = clue("丙", branch, AllocationType.AUTO);
        age(alone, 20 * MINUTE, null);
        login(head);

        // The unfollowed clue moves from adviser1 to the next adviser in turn, adviser2. The fresh
        // clue was adviser2's from the start and stays with them.
        clueTaskService.checkFirtFollowExpirt();
        assertEquals(adviser2.getId().longValue(), reload(unfollowed).getAdviserId());
        assertEquals(adviser2.getId().longValue(), reload(fresh).getAdviserId());
        // Nobody of the list works at the branch: the clue goes to the pool, to be claimed.
        assertEquals(ClueType.OCEAN.getType(), reload(alone).getClueType());
        // The branch clue is put out to be claimed, not left waiting for allocation.
        assertEquals(OceanClueType.CLAIM.getType(), reload(alone).getOceanClueType());
        // The adviser who lost the clue is told why, with its name and mobile.
        assertTrue(notices(adviser1).contains("线索首次跟进超时，转给其他CC, 姓名: {" + unfollowed.getName() + "} ,手机号: {"
                + unfollowed.getMobile() + "}"));

        Student lost = clue("丁", AllocationType.AUTO);
        Student quiet = clue("戊", AllocationType.AUTO);
        Student kept = clue("己", AllocationType.AUTO);
        Student tmkQuiet = tmkClue("庚", tmk);
        Student tmkLost = tmkClue("辛", tmk);
        // More overdue clues than one page: the released ones must not shift the pages still to read.
        List<Student> many = Lists.newArrayList();
        // Each extra clue is allocated 31 days back but followed a day ago, so only the 30-day
        // limit releases it.
        for (int i = 0; i < 31; i++) {
            many.add(clue("壬" + i, AllocationType.AUTO));
            age(many.get(i), 31 * DAY, DAY);
        }
        age(lost, 31 * DAY, DAY);
        // 91 days for a TMK clue. Its note below cites a 90-day limit rather than the rule's 30.
        age(tmkLost, 91 * DAY, DAY);
        // Allocated 10 days ago, under 30, but last followed 8 days ago, over 7, so it is
        // released.
        age(quiet, 10 * DAY, 8 * DAY);
        // Followed 2 days ago and allocated 10 days ago, inside both limits, so it stays.
        age(kept, 10 * DAY, 2 * DAY);
        // Last followed 15 days ago, over 7. Released, the clue keeps TMK status but loses its
        // TMK.
        age(tmkQuiet, 20 * DAY, 15 * DAY);
        clueTaskService.checkFollowExpirt();
        assertEquals(ClueType.OCEAN.getType(), reload(lost).getClueType());
        assertEquals(0L, reload(lost).getAdviserId());
        assertEquals(ClueType.OCEAN.getType(), reload(quiet).getClueType());
        assertEquals(ClueType.PRIVATE.getType(), reload(kept).getClueType());
        assertEquals(ClueType.OCEAN.getType(), reload(tmkQuiet).getClueType());
        assertEquals(ClueStatus.TMK.getStatus(), reload(tmkQuiet).getStatus());
        assertEquals(0L, reload(tmkQuiet).getTmkId());
        assertEquals(ClueType.OCEAN.getType(), reload(tmkLost).getClueType());
        // All 31 clues from the loop were released, so no page of overdue clues was skipped.
        assertTrue(many.stream().allMatch(c -> reload(c).getClueType() == ClueType.OCEAN.getType()));
        // The notes start with the day counts from the aging above: 8 against 7, and 31 against
        // 30.
        assertTrue(comments(quiet).stream().anyMatch(c -> c.startsWith("销售线索最后一次跟进到现在已经【8】天, 超过【7】天未跟进")));
        assertTrue(comments(lost).stream().anyMatch(c -> c.startsWith("销售线索已跟进【31】天, 超过【30】天未成单")));
        assertTrue(comments(tmkLost).stream().anyMatch(c -> c.startsWith("TMK线索已跟进【91】天, 超过【90】天未成单")));
    }

    @Test
    void firstFollowUpBatchIsOffWithoutALimitAndLeavesFollowedClues() throws Exception {
        Student unfollowed = clue("甲", AllocationType.AUTO);
        Student followed = clue("乙", AllocationType.AUTO);
        age(unfollowed, 20 * MINUTE, null);
        // Followed one minute ago, so the clue counts as followed despite its 20-minute-old
        // allocation.
        age(followed, 20 * MINUTE, MINUTE);
        // A clue whose adviser is not found still moves on, with a note that names no former adviser.
        Student orphan = clue("丙", AllocationType.AUTO);
        age(orphan, 20 * MINUTE, null);
        // The adviser is cleared straight in the table after creation.
        orphan.setAdviserId(0L);
        clueDao.update(orphan, "adviserId");
        // With no limit, the batch leaves the overdue clue with adviser1.
        crmRule(null);
        clueTaskService.checkFirtFollowExpirt();
        assertEquals(adviser1.getId().longValue(), reload(unfollowed).getAdviserId());
        crmRule(10);
        clueTaskService.checkFirtFollowExpirt();
        // With the 10-minute limit back, the clue moves to adviser2. The followed clue was
        // adviser2's from the start and is unchanged.
        assertEquals(adviser2.getId().longValue(), reload(unfollowed).getAdviserId());
        assertEquals(adviser2.getId().longValue(), reload(followed).getAdviserId());
        // The orphan still gets a transfer comment naming its new holder.
        assertTrue(comments(orphan).stream().anyMatch(c -> c.contains("将销售线索【" + orphan.getName() + "】转移到【")));
    }


    /**
     * Column headings of the import files. The error workbook adds its message column at index
     * HEADER.length, which is 7.
     */
    private static final String[] HEADER = { "姓名", "身份", "手机号", "来源渠道", "来源明细", "代理人", "学员性别" };

    @Test
    void cluesAreImportedFromAnExcelFileToTheAdvisersInTurnAndFailedRowsComeBackInTheErrorWorkbook() throws Exception {
        Workbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet();
        row(sheet, 0, HEADER);
        String mobile1 = mobile();
        String mobile2 = mobile();
        // Rows 1 and 2 are valid and share a channel, so they go to adviser1 and then adviser2.
        row(sheet, 1, "张" + tag, "学生", mobile1, "学员推荐", "网络", "", "男");
        row(sheet, 2, "李" + tag, "父亲", mobile2, "学员推荐", "网络", "王", "女");
        // Rows 3 to 6 fail: a too-short mobile, an unknown channel label, an empty source detail,
        // and one made only of spaces.
        row(sheet, 3, "赵" + tag, "学生", "123", "主动到校", "网络", "", "男");
        row(sheet, 4, "钱" + tag, "学生", mobile(), "不知道", "网络", "", "男");
        row(sheet, 5, "孙" + tag, "学生", mobile(), "主动到校", "", "", "男");
        row(sheet, 6, "郑" + tag, "学生", mobile(), "主动到校", "  ", "", "男");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // The advisers take turns within each source channel.
        TaskStatus status = imported(school, AutoAllocClueType.Adviser, "clues.xlsx", out.toByteArray());

        // 6 data rows: 2 imported and 4 failed.
        assertNull(status.getException());
        assertEquals(6, status.getTotalCount());
        assertEquals(2, status.getSuccessCount());
        assertEquals(4, status.getFailCount());
        Student first = named("张" + tag);
        Student second = named("李" + tag);
        assertEquals(adviser1.getId().longValue(), first.getAdviserId());
        assertEquals(adviser2.getId().longValue(), second.getAdviserId());
        // The market id passed to uploadFile is stored on the clue. The creator is the logged-in
        // head.
        assertEquals(market.getId().longValue(), second.getMarketId());
        assertEquals(head.getId().longValue(), second.getCreatorId());
        assertEquals(mobile2, second.getMobile());
        assertEquals("王", second.getAgent());
        // The second row's gender cell is stored as 2.
        assertEquals(2, second.getGender());
        // The channel label in the sheet maps to this enum value.
        assertEquals(ChannelType.XYTJ.getType(), second.getChannelType());

        // The error file is fetched from its URL. Its last row index is 4, a header plus one row
        // for each failure in sheet order, with the message in column 7.
        try (Workbook errors = WorkbookFactory.create(new URL(status.getErrorFileUrl()).openStream())) {
            Sheet failed = errors.getSheet("错误信息表");
            assertEquals(4, failed.getLastRowNum());
            assertEquals("赵" + tag, failed.getRow(1).getCell(0).getStringCellValue());
            assertEquals("来源渠道不存在", failed.getRow(2).getCell(HEADER.length).getStringCellValue());
            assertEquals("【来源明细】不能为空", failed.getRow(3).getCell(HEADER.length).getStringCellValue());
            assertEquals("【来源明细】不能为空", failed.getRow(4).getCell(HEADER.length).getStringCellValue());
        }
    }

    @Test
    void aTmkImportsCluesFromACsvFileIntoTheirOwnPool() throws Exception {
        login(tmk);
        // The quoted source detail contains a comma and is read as one field.
        String csv = String.join(",", HEADER) + "\n"
                + "周" + tag + ",母亲," + mobile() + ",主动到校,\"传单,路演\",,女\n";
        TaskStatus status = imported(school, AutoAllocClueType.TMK, "clues.csv", csv.getBytes(StandardCharsets.UTF_8));
        assertEquals(1, status.getSuccessCount());
        // With no failed rows the error URL is the empty string. It is not null, so imported()
        // treats the task as ended.
        assertEquals("", status.getErrorFileUrl());
        Student clue = named("周" + tag);
        assertEquals(ClueStatus.TMK.getStatus(), clue.getStatus());
        assertEquals(ClueType.PRIVATE.getType(), clue.getClueType());
        assertEquals(tmk.getId().longValue(), clue.getTmkId());
        assertEquals(market.getId().longValue(), clue.getMarketId());
        assertEquals("传单,路演", clue.getSourceDetail());
    }

    @Test
    void importToAdvisersFailsEveryRowWhereNoAdviserOfTheListWorks() throws Exception {
        String csv = String.join(",", HEADER) + "\n" + "吴" + tag + ",学生," + mobile() + ",主动到校,网络,,男\n";
        // The branch has no adviser from the rule's list, so the only row fails.
        TaskStatus status = imported(school("分校" + tag), AutoAllocClueType.Adviser, "clues.csv",
                csv.getBytes(StandardCharsets.UTF_8));
        assertEquals(0, status.getSuccessCount());
        assertEquals(1, status.getFailCount());
        try (Workbook errors = WorkbookFactory.create(new URL(status.getErrorFileUrl()).openStream())) {
            assertEquals("没有线索对象的该校的课程顾问", errors.getSheet("错误信息表").getRow(1).getCell(HEADER.length).getStringCellValue());
        }
        // A failed row leaves no clue in the table.
        assertTrue(clueDao.getClueListParams(Collections.singletonMap("name", "吴" + tag), null).isEmpty());
    }

    /** Uploads the file as the current user and polls the task status kept in Redis until it has ended. */
    private TaskStatus imported(School into, AutoAllocClueType type, String name, byte[] content) throws Exception {
        // The task id returned here is then used to poll the task.
        long taskId = uploadService.uploadFile(into.getId(), market.getId(), type.getType(), ShowInfoType.CLUE.getCode(),
                new MockMultipartFile("file", name, null, content));
        // At most 200 polls, 50 ms apart, which is about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            TaskStatus status = uploadService.getUploadStatus(taskId);
            // A task has ended once it has either an exception or an error URL, and the URL is
            // empty when every row succeeded.
            if (status.getException() != null || status.getErrorFileUrl() != null) {
                // The finished task's record keeps the rows it processed and the error file's URL.
                assertEquals(status.getTotalCount(), uploadRecordDao.getById(taskId).getTotalCount());
                assertEquals(status.getErrorFileUrl(), uploadService.getErrorFileUrl(taskId));
                return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("upload task " + taskId + " did not end");
    }

    private static void row(Sheet sheet, int index, String... cells) {
        // Writes each string into cells 0 to n − 1 of a new row.
        Row row = sheet.createRow(index);
        for (int c = 0; c < cells.length; c++) {
            row.createCell(c).setCellValue(cells[c]);
        }
    }


    @Test
    void cluePoolsAreExportedToAWorkbookInTheResponse() throws Exception {
        Student first = clue("甲", AllocationType.AUTO);
        Student second = clue("乙", AllocationType.AUTO);
        Student tmks = tmkClue("丙", tmk);
        Student tmks2 = tmkClue("丁", tmk);

        login(tmk);
        // Exports the TMK's private list. There is no id string, so the request's filters are
        // used.
        Sheet tmkSheet = exported(r -> exportClueService.exportTmkClue(null, listReq(ClueType.PRIVATE), r));
        assertEquals("姓名", tmkSheet.getRow(0).getCell(0).getStringCellValue());
        // Column HEADER_TMK − 1 holds the TMK heading and, in data rows, the TMK's name.
        assertEquals("电销坐席", tmkSheet.getRow(0).getCell(HEADER_TMK - 1).getStringCellValue());
        // A last row index of 2 is the header plus the TMK's two clues, compared as a set because
        // their order is not fixed.
        assertEquals(2, tmkSheet.getLastRowNum());
        assertEquals(Sets.newHashSet(tmks.getName(), tmks2.getName()),
                Sets.newHashSet(tmkSheet.getRow(1).getCell(0).getStringCellValue(), tmkSheet.getRow(2).getCell(0).getStringCellValue()));
        assertEquals(tmk.getName(), tmkSheet.getRow(1).getCell(HEADER_TMK - 1).getStringCellValue());

        login(head);
        // An export by id string with no request returns exactly that clue.
        Sheet ccSheet = exported(r -> exportClueService.exportCCClue(ids(second), null, r));
        assertEquals(1, ccSheet.getLastRowNum());
        assertEquals(second.getMobile(), ccSheet.getRow(1).getCell(2).getStringCellValue());
        // In the CC export the adviser's name is at column HEADER_TMK.
        assertEquals(adviser2.getName(), ccSheet.getRow(1).getCell(HEADER_TMK).getStringCellValue());
        login(adviser1);
        // An empty id string falls back to the request, and adviser1 gets only their own clue.
        Sheet mine = exported(r -> exportClueService.exportCCClue("", listReq(ClueType.PRIVATE), r));
        assertEquals(1, mine.getLastRowNum());
        assertEquals(first.getName(), mine.getRow(1).getCell(0).getStringCellValue());

        // An id string that cannot be parsed is refused with the export's own message.
        refused("导出失败", () -> exportClueService.exportCCClue("1,x", null, new MockHttpServletResponse()));
    }

    /** Columns of the TMK export: the clue, its contacts, creator, time and TMK. */
    private static final int HEADER_TMK = 35;

    /**
     * A callback that may throw checked exceptions, so the export calls can be passed as lambdas.
     */
    private interface Export {
        void to(MockHttpServletResponse response) throws Exception;
    }

    /**
     * Runs the export into a new mock response, parses the body as a workbook and returns its
     * first sheet.
     */
    private static Sheet exported(Export export) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        export.to(response);
        return WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
    }
}
