/*
 * Tests the school, classroom, lesson time slot, CRM allocation rule and to-do services against a
 * live context, calling them as a logged-in user and checking results through both service reads
 * and DAOs. Each test gets fresh fixtures from the setup method: a school, a master role and an
 * admin user, all named with a per-run tag so rows from earlier runs never match the lookups. Time
 * slots are shared rather than scoped to a school, so every slot a test creates is recorded and
 * deleted after the test. Several tests switch the logged-in user mid-way to check who may read or
 * change a row.
 */
package com.ixtavan.wedo.sal.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.enums.AutoAllocClueType;
import com.ixtavan.wedo.common.enums.BackLogNotify;
import com.ixtavan.wedo.common.enums.BackLogStatus;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.PriorityType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.RoomStatus;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameAndMobileDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.AutoAllocClueDao;
import com.ixtavan.wedo.dal.system.dao.ScheduleTimeDao;
import com.ixtavan.wedo.dal.system.po.AutoAllocClue;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.system.po.ScheduleTime;
import com.ixtavan.wedo.dal.system.po.SystemRule;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.system.dto.BackLogAddReq;
import com.ixtavan.wedo.sal.system.dto.BackLogListResp;
import com.ixtavan.wedo.sal.system.dto.BacklogDetailDto;
import com.ixtavan.wedo.sal.system.dto.CRMSystemRuleAddDto;
import com.ixtavan.wedo.sal.system.dto.RoomDetailListDto;
import com.ixtavan.wedo.sal.system.dto.SchoolListResp;
import com.ixtavan.wedo.sal.system.service.BackLogService;
import com.ixtavan.wedo.sal.system.service.RoomDetailService;
import com.ixtavan.wedo.sal.system.service.ScheduleTimeService;
import com.ixtavan.wedo.sal.system.service.SchoolService;
import com.ixtavan.wedo.sal.system.service.SystemRuleService;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Schools, classrooms, lesson time slots, CRM rules and to-dos through the start's context, as
 * a caller: logged in as a head of school.
 */
class SystemJobsTest extends JobsTestBase {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The trailing L makes the last
     * multiplication long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Autowired private SchoolService schoolService;
    @Autowired private RoomDetailService roomDetailService;
    @Autowired private ScheduleTimeService scheduleTimeService;
    @Autowired private SystemRuleService systemRuleService;
    @Autowired private BackLogService backLogService;
    @Autowired private OrgClassLessonDao orgClassLessonDao;
    @Autowired private StudentDao studentDao;
    @Autowired private AutoAllocClueDao autoAllocClueDao;
    @Autowired private ScheduleTimeDao scheduleTimeDao;

    /**
     * Unique suffix appended to every name this class creates, so name and fuzzy searches below
     * see only this run's rows.
     */
    private String tag;
    private School school;
    private Role masterRole;
    private User admin;
    /**
     * Ids of time slots created by the current test, deleted in the after-each method. JUnit
     * Jupiter makes a new instance per test by default, so the list starts empty for each test.
     */
    private final List<Long> slotIds = Lists.newArrayList();

    @BeforeEach
    void logInAsHeadOfSchool() throws Exception {
        tag = tag();
        school = school("校区" + tag);
        masterRole = role("校长" + tag, RoleType.MASTER);
        admin = user("管理员" + tag, -1L, masterRole, school);
        login(admin);
    }

    /** Time slots are one list for every school: this test's own rows go, so that the next run's fit. */
    @AfterEach
    void dropOwnTimeSlots() {
        scheduleTimeDao.delByIds(slotIds);
    }

    private SchoolListResp schoolReq(String name) {
        SchoolListResp req = new SchoolListResp();
        req.setName(name);
        req.setCity("杭州");
        req.setAddress("文一路" + tag);
        return req;
    }

    private RoomDetailListDto roomReq(Long id, String name, Long schoolId, int capacity) {
        RoomDetailListDto req = new RoomDetailListDto();
        req.setId(id);
        req.setName(name);
        req.setSchoolId(schoolId);
        req.setCapacity(capacity);
        // Validation runs while the request is built, so a bad request throws
        // IllegalArgumentException here, before any service call; the last test relies on this by
        // wrapping roomReq itself in assertThrows.
        req.validate();
        return req;
    }

    @Test
    void schoolIsCreatedListedEditedAndDeleted() {
        // With no id set, saveOrUpdate creates the school and returns its new id.
        Long id = schoolService.saveOrUpdate(schoolReq("新校区" + tag));
        assertEquals("文一路" + tag, schoolService.getDetail(id).getAddress());
        assertEquals(id, schoolService.getSchools("新校区" + tag, new PageDto()).get(0).getId());
        // Two schools carry the tag, the fixture "校区"+tag and the new "新校区"+tag, so the fuzzy
        // search on the tag alone is expected to find exactly 2.
        assertEquals(2, schoolService.fuzzyQuery(tag).size());
        // The contains check depends on how IdAndNameDto compares, since a new instance is built
        // from the expected id and name.
        assertTrue(schoolService.getIdAnNames().contains(new IdAndNameDto(id, "新校区" + tag)));

        SchoolListResp edit = schoolReq("新校区改" + tag);
        edit.setId(id);
        edit.setAddress("文二路");
        // With the id set, the same call updates in place and returns the same id rather than
        // creating a row.
        assertEquals(id, schoolService.saveOrUpdate(edit));
        assertEquals("文二路", schoolService.getDetail(id).getAddress());
        assertEquals("新校区改" + tag, schoolService.getDetail(id).getName());
        // Saving with its own name is no duplicate.
        schoolService.saveOrUpdate(edit);

        schoolService.delSchool(id);
        // Once deleted, both reading and deleting again are expected to raise BusinessException,
        // not return null.
        assertThrows(BusinessException.class, () -> schoolService.getDetail(id));
        assertThrows(BusinessException.class, () -> schoolService.delSchool(id));
    }

    @Test
    void schoolNameIsUniqueAndASchoolInUseIsNotDeleted() {
        // A new school may not reuse the fixture school's name; the rename at the next step checks
        // the same rule for an edit.
        assertThrows(BusinessException.class, () -> schoolService.saveOrUpdate(schoolReq(school.getName())));
        SchoolListResp other = schoolReq("另一校区" + tag);
        Long otherId = schoolService.saveOrUpdate(other);
        other.setId(otherId);
        other.setName(school.getName());
        assertThrows(BusinessException.class, () -> schoolService.saveOrUpdate(other));

        // The school of the logged-in staff has staff.
        BusinessException staff = assertThrows(BusinessException.class, () -> schoolService.delSchool(school.getId()));
        assertEquals("已关联员工的校区不允许删除", staff.getMessage());

        // A room is put in the second school so that its deletion is refused for rooms rather than
        // for staff.
        Long roomId = roomDetailService.saveOrUpdate(roomReq(null, "教室" + tag, otherId, 20));
        BusinessException rooms = assertThrows(BusinessException.class, () -> schoolService.delSchool(otherId));
        assertEquals("已关联教室的校区不允许删除", rooms.getMessage());

        // The room is removed first so the following refusal can only come from the student, not
        // from the room check.
        roomDetailService.delRoomDetail(roomId);
        Student student = new Student();
        student.setName("学员" + tag);
        student.setSchoolId(otherId);
        studentDao.save(student);
        BusinessException students = assertThrows(BusinessException.class, () -> schoolService.delSchool(otherId));
        assertEquals("已关联线索、学员的校区不允许删除", students.getMessage());
    }

    @Test
    void classroomIsAddedSearchedEditedDisabledAndDeleted() {
        // Id 0 is treated like null here: the call creates a new room.
        Long id = roomDetailService.saveOrUpdate(roomReq(0L, "一号教室" + tag, school.getId(), 30));
        List<RoomDetailListDto> found = roomDetailService.searchRoomByParams(school.getId(), null, new PageDto());
        assertEquals(1, found.size());
        assertEquals(school.getName(), found.get(0).getSchoolName());
        assertEquals(RoomStatus.NORMAL.getLabel(), found.get(0).getStatusStr());
        // fuzzyQuery matches on part of the name, "一号" inside "一号教室"+tag.
        assertEquals(id, roomDetailService.fuzzyQuery("一号", school.getId(), null).iterator().next().getId());

        roomDetailService.saveOrUpdate(roomReq(id, "二号教室" + tag, school.getId(), 40));
        RoomDetailListDto detail = roomDetailService.getDetail(id);
        assertEquals(40, detail.getCapacity());
        assertEquals("二号教室" + tag, detail.getName());
        assertEquals(school.getName(), detail.getSchoolName());

        // Disabling changes the status filter results: the room drops out of the NORMAL search and
        // shows up in the DISABLED one.
        roomDetailService.disableRoomDetail(id, RoomStatus.DISABLED.getStatus());
        // The page argument may be null as well as an empty PageDto.
        assertTrue(roomDetailService.searchRoomByParams(school.getId(), RoomStatus.NORMAL.getStatus(), null).isEmpty());
        assertEquals(id, roomDetailService.searchRoomByParams(school.getId(), RoomStatus.DISABLED.getStatus(), null).get(0).getId());

        roomDetailService.delRoomDetail(id);
        assertTrue(roomDetailService.searchRoomByParams(school.getId(), null, null).isEmpty());
        // After deletion, saving under the deleted id and deleting again both raise
        // BusinessException.
        assertThrows(BusinessException.class, () -> roomDetailService.saveOrUpdate(roomReq(id, "三号" + tag, school.getId(), 40)));
        assertThrows(BusinessException.class, () -> roomDetailService.delRoomDetail(id));
    }

    @Test
    void classroomWithLessonsIsNotDeletedAnUnchangedOneIsNotWrittenAndABadOneIsRefused() {
        Long id = roomDetailService.saveOrUpdate(roomReq(null, "教室" + tag, school.getId(), 10));
        RoomDetail room = roomDetailDao.getById(id);
        // The update time is forced to epoch 0 so that any write by the next save would be visible
        // as a changed value.
        room.setUpdateTime(new Date(0));
        roomDetailDao.update(room, "updateTime");
        // The request repeats the stored name, school and capacity, so the stored update time
        // staying at 0 shows the unchanged save was not written.
        roomDetailService.saveOrUpdate(roomReq(id, "教室" + tag, school.getId(), 10));
        assertEquals(0L, roomDetailDao.getById(id).getUpdateTime().getTime());

        // A lesson that points at the room is enough to block deleting the room.
        OrgClassLesson lesson = new OrgClassLesson();
        lesson.setRoomId(id);
        orgClassLessonDao.save(lesson);
        assertThrows(BusinessException.class, () -> roomDetailService.delRoomDetail(id));
        // Capacity 0, a blank name and a null school each fail validation.
        assertThrows(IllegalArgumentException.class, () -> roomReq(null, "教室", school.getId(), 0));
        assertThrows(IllegalArgumentException.class, () -> roomReq(null, " ", school.getId(), 10));
        assertThrows(IllegalArgumentException.class, () -> roomReq(null, "教室", null, 10));
    }

    @Test
    void timeSlotsAreAddedListedEditedAndDeletedWithoutOverlap() {
        // A null id and, at the next call, an id of 0 both create a slot. 05:00–05:40 and
        // 05:40–06:20 share only the boundary, so slots that merely touch are not counted as
        // overlapping.
        Long first = scheduleTimeService.saveOrUpdate(null, "05:00", "05:40");
        slotIds.add(first);
        Long second = scheduleTimeService.saveOrUpdate(0L, "05:40", "06:20");
        slotIds.add(second);
        List<ScheduleTime> list = scheduleTimeService.getScheduleTimeList(null);
        List<Long> ids = list.stream().map(ScheduleTime::getId).collect(Collectors.toList());
        // The list is expected to hold the first slot ahead of the second.
        assertTrue(ids.indexOf(first) >= 0 && ids.indexOf(first) < ids.indexOf(second));

        // 05:30–06:00 overlaps both existing slots, and the error message quotes the refused
        // range.
        BusinessException overlap = assertThrows(BusinessException.class, () -> scheduleTimeService.saveOrUpdate(null, "05:30", "06:00"));
        assertTrue(overlap.getMessage().contains("05:30~06:00"));
        // An edit is not measured against the slot itself, but against the others.
        assertEquals(first, scheduleTimeService.saveOrUpdate(first, "04:50", "05:30"));
        assertEquals("04:50", scheduleTimeDao.getById(first).getStartTime());
        // 05:00–06:00 would cross the second slot's 05:40 start, so this edit is refused.
        assertThrows(BusinessException.class, () -> scheduleTimeService.saveOrUpdate(first, "05:00", "06:00"));

        scheduleTimeService.delScheduleTime(second);
        assertTrue(scheduleTimeService.getScheduleTimeList(null).stream().noneMatch(t -> t.getId().equals(second)));
        assertThrows(BusinessException.class, () -> scheduleTimeService.delScheduleTime(second));
        // The deleted slot blocks nothing; the same slot twice is refused.
        slotIds.add(scheduleTimeService.saveOrUpdate(null, "05:50", "06:10"));
        // It is then recorded for cleanup, and the identical range is refused because it overlaps
        // that new slot.
        assertThrows(BusinessException.class, () -> scheduleTimeService.saveOrUpdate(null, "05:50", "06:10"));
    }

    @Test
    void crmRuleIsSavedAndTheRoundRobinListsFollowIt() throws Exception {
        // All three users share the master role; the rule below decides which of them take clues.
        User tmk1 = user("TMK甲" + tag, admin.getId(), masterRole, school);
        User tmk2 = user("TMK乙" + tag, admin.getId(), masterRole, school);
        User adviser = user("顾问" + tag, admin.getId(), masterRole, school);
        CRMSystemRuleAddDto rule = new CRMSystemRuleAddDto();
        rule.setTmkAllotList(Lists.newArrayList(tmk1.getId(), tmk2.getId()));
        rule.setCcAllotList(Lists.newArrayList(adviser.getId()));
        rule.setMaxCCFirstFollowTime(10);
        rule.setMaxCCFollowTime(7);
        // Validation is separate from saving, so the rule is checked here first; the failing
        // checks at the end call validate alone.
        rule.validate();
        systemRuleService.saveOrUpDateCrmRue(rule);

        SystemRule saved = systemRuleService.getRule();
        assertEquals(rule.getTmkAllotList(), systemRuleService.getCRMSystemRule().getTmkAllotList());
        assertEquals(Integer.valueOf(10), systemRuleService.getCRMSystemRule().getMaxCCFirstFollowTime());
        int channels = ChannelType.values().length;
        // Each TMK user gets one allocation row per channel type: with, say, 3 channel types, 2
        // users give 6 rows.
        assertEquals(2 * channels, autoAllocClueDao.getRecordByType(AutoAllocClueType.TMK.getType()).size());
        // allocUsers collapses those per-channel rows into one entry per user.
        assertEquals(Sets.newHashSet(adviser.getId()), allocUsers(AutoAllocClueType.Adviser));

        // Kept users keep their rows, new ones are added, dropped ones go; an empty list clears its type.
        Long keptRow = autoAllocClueDao.getRecordByType(AutoAllocClueType.TMK.getType()).stream()
                .filter(a -> a.getUserId().equals(tmk2.getId())).findFirst().get().getId();
        // Setting the saved rule's id makes this an update; the next check confirms the id did not
        // change.
        rule.setId(saved.getId());
        rule.setTmkAllotList(Lists.newArrayList(tmk2.getId(), adviser.getId()));
        // A null adviser list is expected to remove every adviser allocation row.
        rule.setCcAllotList(null);
        systemRuleService.saveOrUpDateCrmRue(rule);
        assertEquals(saved.getId(), systemRuleService.getRule().getId());
        assertEquals(rule.getTmkAllotList(), systemRuleService.getCRMSystemRule().getTmkAllotList());
        assertEquals(Sets.newHashSet(tmk2.getId(), adviser.getId()), allocUsers(AutoAllocClueType.TMK));
        assertTrue(autoAllocClueDao.getRecordByType(AutoAllocClueType.TMK.getType()).stream().anyMatch(a -> a.getId().equals(keptRow)));
        assertTrue(allocUsers(AutoAllocClueType.Adviser).isEmpty());

        // With a follow time of 7, a first follow time of 10 passed validation above while 9 is
        // refused.
        rule.setMaxCCFirstFollowTime(9);
        assertThrows(IllegalArgumentException.class, rule::validate);
        rule.setMaxCCFirstFollowTime(null);
        // With the first follow time cleared, an expire time of 0 is refused.
        rule.setMaxCCExpireTime(0);
        assertThrows(IllegalArgumentException.class, rule::validate);
    }

    private Set<Long> allocUsers(AutoAllocClueType type) {
        return autoAllocClueDao.getRecordByType(type.getType()).stream().map(AutoAllocClue::getUserId).collect(Collectors.toSet());
    }

    @Test
    void toDoIsWrittenListedMarkedAndDeletedByItsCreatorOrCharger() throws Exception {
        Role teacherRole = role("老师" + tag, RoleType.TEACHER);
        User charger = user("负责人" + tag, admin.getId(), teacherRole, school);
        User helper = user("参与人" + tag, admin.getId(), teacherRole, school);
        User stranger = user("旁人" + tag, admin.getId(), teacherRole, school);
        Student student = new Student();
        student.setName("学员" + tag);
        student.setMobile(mobile());
        student.setSchoolId(school.getId());
        // Clue type 2 is read back from the to-do list below as the related student's clue type.
        student.setClueType(2);
        studentDao.save(student);

        long now = System.currentTimeMillis();
        BackLogAddReq req = new BackLogAddReq();
        req.setChargerId(charger.getId());
        req.setJoinUsers(Sets.newHashSet(helper.getId()));
        req.setRelateUsers(student.getId());
        req.setTitle("回访" + tag);
        req.setContent("电话回访家长");
        // Due one day from now, with the accurate reminder set halfway, 12 hours from now.
        req.setExpireTime(now + DAY);
        req.setNoticeType(BackLogNotify.ACCURATE.getType());
        req.setNoticeTime(now + DAY / 2);
        req.setPriorityType(PriorityType.IMPORTANT.getType());
        backLogService.saveOrUpdate(req);
        // saveOrUpdate writes the new id back into the request, which is read here and reused for
        // later edits.
        Long id = req.getId();

        // The search window runs from now to two days ahead, so it covers the due time one day
        // ahead.
        Date from = new Date(now);
        Date to = new Date(now + 2 * DAY);
        List<BackLogListResp> charged = backLogService.searhBackLogList(charger.getId(), from, to);
        assertEquals(1, charged.size());
        assertEquals(BackLogStatus.UNSUCC.getLabel(), charged.get(0).getStatusStr());
        assertEquals(PriorityType.IMPORTANT.getLabel(), charged.get(0).getPriorityTypeStr());
        assertEquals(student.getId(), charged.get(0).getStudentId());
        assertEquals(Integer.valueOf(2), charged.get(0).getClueType());
        // The creator takes part in it, and it is listed for the current user when no charger is given.
        assertEquals(id, backLogService.searhBackLogList(null, from, to).get(0).getId());
        // The window from two to three days ahead lies after the due time, so the helper's search
        // finds nothing there.
        assertTrue(backLogService.searhBackLogList(helper.getId(), new Date(now + 2 * DAY), new Date(now + 3 * DAY)).isEmpty());

        BacklogDetailDto detail = backLogService.getBackLogDetail(id);
        assertEquals(charger.getName(), detail.getChargerName());
        // The stored notice time is compared within one second of the time sent.
        assertEquals(now + DAY / 2, detail.getNoticeTime(), 1000d);
        // Participants are the charger, the listed helper and the creator.
        assertEquals(Sets.newHashSet(charger.getName(), helper.getName(), admin.getName()),
                detail.getJoinUsers().stream().map(IdAndNameAndMobileDto::getName).collect(Collectors.toSet()));
        assertEquals(student.getMobile(), detail.getRelateUsers().iterator().next().getMobile());

        // Someone who neither made nor holds it may not change, mark, delete or read it; a
        // participant may read it.
        login(stranger);
        // The title is changed before the stranger's save so the request differs from the stored
        // row.
        req.setTitle("改" + tag);
        assertThrows(BusinessException.class, () -> backLogService.saveOrUpdate(req));
        assertThrows(BusinessException.class, () -> backLogService.mark(id, BackLogStatus.SUCC.getStatus()));
        assertThrows(BusinessException.class, () -> backLogService.deleteBackLog(id));
        assertThrows(BusinessException.class, () -> backLogService.getBackLogDetail(id));
        login(helper);
        // Being a participant is enough for the helper to read the detail.
        assertEquals(id, backLogService.getBackLogDetail(id).getId());

        login(charger);
        // The charger saves with no participants and no reminder. The test then expects the notice
        // time to equal the due time and the participants to be the charger alone.
        req.setJoinUsers(null);
        req.setNoticeType(BackLogNotify.NOT.getType());
        backLogService.saveOrUpdate(req);
        detail = backLogService.getBackLogDetail(id);
        assertEquals("改" + tag, detail.getTitle());
        assertEquals(detail.getExpireTime(), detail.getNoticeTime());
        assertEquals(Sets.newHashSet(charger.getName()),
                detail.getJoinUsers().stream().map(IdAndNameAndMobileDto::getName).collect(Collectors.toSet()));
        // A peer may not read another user's to-dos; their supervisor may.
        assertThrows(BusinessException.class, () -> backLogService.searhBackLogList(helper.getId(), from, to));
        login(admin);
        // The admin may list the helper's to-dos; the list is empty because the helper was dropped
        // as a participant in the edit above.
        assertTrue(backLogService.searhBackLogList(helper.getId(), from, to).isEmpty());
        // Switches back to the charger, who may mark and delete the to-do.
        login(charger);

        backLogService.mark(id, BackLogStatus.SUCC.getStatus());
        assertEquals(BackLogStatus.SUCC.getLabel(), backLogService.searhBackLogList(null, from, to).get(0).getStatusStr());
        // deleteBackLog returns the deleted id as a long.
        assertEquals(id.longValue(), backLogService.deleteBackLog(id));
        assertTrue(backLogService.searhBackLogList(null, from, to).isEmpty());
        // An unknown id is handled differently by each call: delete throws, while reading the
        // detail returns null.
        assertThrows(BusinessException.class, () -> backLogService.deleteBackLog(-1L));
        assertNull(backLogService.getBackLogDetail(-1L));
    }
}
