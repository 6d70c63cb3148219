/*
 * Integration tests that drive the student services through the application context, acting as
 * different staff members of a freshly created school. The tests cover profile edits, the detail
 * and card views, the lists, allocation, status changes, Excel and CSV import, export, follow-up
 * notes, learning-effect sheets, WeChat bindings and the lookup of students to put into a class.
 * Before each test, staffOfASchool builds the school, a head with school-wide student and clue
 * permissions, and an adviser, assistant and telemarketer created under the head, then logs the
 * head in. Helpers such as studentOf, clue, aCourse and scheduledStudent write fixtures through
 * DAOs and base-class helpers. Tests call login to switch the caller before any call whose result
 * depends on who asks, and the per-test tag in fixture names lets byTag queries match only this
 * test's rows.
 */
package com.ixtavan.wedo.biz.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.biz.student.dto.StudentTitleRespDto;
import com.ixtavan.wedo.biz.student.service.ClueTaskService;
import com.ixtavan.wedo.biz.student.service.ExportClueService;
import com.ixtavan.wedo.biz.student.service.StudentCommentService;
import com.ixtavan.wedo.biz.student.service.StudentService;
import com.ixtavan.wedo.biz.student.service.TeachEffectService;
import com.ixtavan.wedo.common.enums.BackLogStatus;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.CommentStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.FollowType;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.ShowInfoType;
import com.ixtavan.wedo.common.enums.StudentBrowseType;
import com.ixtavan.wedo.common.enums.StudentStatus;
import com.ixtavan.wedo.common.enums.TeachEffectType;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.encrypt.EncryptUtils;
import com.ixtavan.wedo.common.util.upload.ExcelExporterUtils;
import com.ixtavan.wedo.dal.finance.po.EnrollRecord;
import com.ixtavan.wedo.dal.oprecord.dto.SearchOpRecordReq;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.ixtavan.wedo.dal.system.dao.BackLogDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.message.service.MessageQueryService;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseInfoDto;
import com.ixtavan.wedo.sal.student.dto.StudentListReqDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;
import com.ixtavan.wedo.sal.student.dto.comment.CommentRequestDto;
import com.ixtavan.wedo.sal.student.dto.comment.CommentResponseDto;
import com.ixtavan.wedo.sal.student.dto.task.FollowTaskListAllDto;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectCommentResp;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectReq;
import com.ixtavan.wedo.sal.student.dto.teach.TeachEffectResp;
import com.ixtavan.wedo.sal.student.dto.wechat.WechatStudentListDto;
import com.ixtavan.wedo.sal.student.service.FollowTaskService;
import com.ixtavan.wedo.sal.student.service.StudentCommonService;
import com.ixtavan.wedo.sal.upload.dto.TaskStatus;
import com.ixtavan.wedo.sal.upload.service.StorageService;
import com.ixtavan.wedo.sal.upload.service.UploadService;
import com.ixtavan.wedo.sal.wechat.dto.RequestToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateUtils;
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
 * The student jobs of biz.student through the start's context, as a caller: a head of school
 * (a master who sees the school's students), an adviser under the head and an assistant, each logged in by turn.
 */
class StudentServiceJobsTest extends JobsTestBase {

    /**
     * Milliseconds in one hour; the follow-up test sets the next follow time to now plus 24 *
     * 3600000 = 86400000 ms, so it lies in the future.
     */
    private static final long HOUR = 3600000L;

    @Autowired private StudentService studentService;
    @Autowired private StudentCommentService studentCommentService;
    @Autowired private TeachEffectService teachEffectService;
    @Autowired private ExportClueService exportClueService;
    @Autowired private ClueTaskService clueTaskService;
    @Autowired private StudentCommonService studentCommonService;
    @Autowired private StudentCommentDao studentCommentDao;
    @Autowired private OrgClassLessonDao orgClassLessonDao;
    @Autowired private UploadService uploadService;
    @Autowired private StorageService storageService;
    @Autowired private OpRecordService opRecordService;
    @Autowired private FollowTaskService followTaskService;
    @Autowired private BackLogDao backLogDao;
    @Autowired private MessageQueryService messageQueryService;

    /**
     * Staff of the school, recreated before each test; head is also set as the base class's admin.
     */
    private User head;
    private User adviser;
    private User assistant;
    private User tmk;
    // What scheduledStudent makes.
    private User teacher;
    /**
     * Set by scheduledStudent and by the class-candidate test; the detail test reads it to query
     * the class's lessons.
     */
    private Long classId;

    @BeforeEach
    void staffOfASchool() throws Exception {
        // A fresh tag per test is appended to school, staff and student names, so name searches by
        // tag see only this test's fixtures.
        tag = tag();
        school = school("校区" + tag);
        // The head gets -1L where the other staff get the head's id, and that is what places the
        // adviser, assistant and telemarketer under the head. The MASTER role carries the
        // school-wide student and other-clue permissions that the list and edit tests rely on.
        head = user("校长" + tag, -1L, role("校长" + tag, RoleType.MASTER, PermissionCode.STUDENT_ALL_SCHOOL,
                PermissionCode.CLUE_OTHER), school);
        adviser = user("顾问" + tag, head.getId(), role("顾问" + tag, RoleType.ADVISER), school);
        assistant = user("助教" + tag, head.getId(), role("助教" + tag, RoleType.ASSISTANT), school);
        tmk = user("电销" + tag, head.getId(), role("电销" + tag, RoleType.TMK), school);
        // The head also becomes the base class's admin and is logged in, so every test starts as
        // the head until it calls login again.
        admin = head;
        login(head);
    }

    /** A student of the school whose adviser is the given user (or none). */
    private Student studentOf(String name, User adviser) {
        // The subject is reset to 0 and written back with a partial update naming only that
        // column; scheduledStudent sets a real subject instead.
        Student student = student(name + tag, mobile(), school, adviser);
        student.setSubjectId(0L);
        studentDao.update(student, "subjectId");
        return student;
    }

    /**
     * Builds a minimal edit request from the stored student, keeping its id, name and mobile, with
     * a fixed school, referral channel and source detail that tests then extend.
     */
    private StudentBaseDto profile(Student student) {
        StudentBaseDto dto = new StudentBaseDto();
        dto.setId(student.getId());
        dto.setName(student.getName());
        dto.setMobile(student.getMobile());
        dto.setSchoolId(school.getId());
        dto.setChannelType(ChannelType.PYTJ.getType());
        dto.setSourceDetail("朋友");
        return dto;
    }

    /**
     * Collects ids into a set, so assertions ignore the order and paging of the returned list.
     */
    private static Set<Long> ids(List<? extends StudentBaseDto> dtos) {
        return dtos.stream().map(StudentBaseDto::getId).collect(Collectors.toSet());
    }

    /**
     * A query whose name filter is the tag, which every tagged fixture name contains.
     */
    private StudentListReqDto byTag() {
        StudentListReqDto query = new StudentListReqDto();
        query.setName(tag);
        return query;
    }


    /**
     * The adviser may edit only a student whose adviser he is, while the head may edit any student
     * of the school but none of another school.
     */
    @Test
    void advisersEditTheirOwnStudentsAndTheHeadEditsTheSchools() throws Exception {
        Student mine = studentOf("学员", adviser);
        login(adviser);
        StudentBaseDto dto = profile(mine);
        dto.setGrade("高二");
        dto.setCanRecommend(YesOrNoType.YES.getType());
        dto.setHasIntermediary(YesOrNoType.YES.getType());
        dto.setIntermediaryName("中介" + tag);
        // editMyStudentInfo returns the edited student's id.
        assertEquals(mine.getId().longValue(), studentService.editMyStudentInfo(dto));
        Student edited = studentDao.getStudentById(mine.getId());
        assertEquals("高二", edited.getGrade());
        assertEquals("中介" + tag, edited.getIntermediaryName());
        List<StudentComment> notes = studentCommentDao.getCommentList(mine.getId(), null, null, null);
        // Marking the student as recommended to an intermediary leaves a note whose text names
        // both the student and the intermediary.
        assertTrue(notes.get(0).getContent().contains("推荐线索【" + mine.getName() + "】到中介【中介" + tag + "】"), notes.get(0).getContent());

        Student others = studentOf("别人", null);
        // A student with no adviser is not the adviser's, so the edit is refused with the
        // clue-permission message.
        BusinessException refused = assertThrows(BusinessException.class, () -> studentService.editMyStudentInfo(profile(others)));
        assertEquals("无权操作该线索", refused.getMessage());

        login(head);
        StudentBaseDto all = profile(others);
        all.setRemarks("备注" + tag);
        all.setCanRecommend(YesOrNoType.YES.getType());
        all.setHasIntermediary(YesOrNoType.YES.getType());
        all.setIntermediaryName("新中介" + tag);
        studentService.editAllStudentInfo(all);
        // The head's edit through editAllStudentInfo writes the same intermediary note, and its
        // remarks are stored.
        assertTrue(studentCommentDao.getCommentList(others.getId(), null, null, null).get(0).getContent().endsWith("到中介【新中介" + tag + "】"));
        assertEquals("备注" + tag, studentDao.getStudentById(others.getId()).getRemarks());
        Student elsewhere = student("外校" + tag, school("外校" + tag));
        StudentBaseDto outside = profile(elsewhere);
        assertEquals("无权操作该学员", assertThrows(BusinessException.class, () -> studentService.editAllStudentInfo(outside)).getMessage());
        // The adviser's earlier request is reused with an id that matches no student, which gives
        // the not-found message instead of a permission one.
        dto.setId(-1L);
        assertEquals("学员不存在", assertThrows(BusinessException.class, () -> studentService.editAllStudentInfo(dto)).getMessage());
    }

    // The teachers of the student too.

    @Test
    void detailAndCardShowTheStudentsNextLessonCoursesAndBindings() throws Exception {
        // The detail and card views and the teacher list are checked for a student with a future
        // lesson and, at the same time, for one with no course.
        Student taught = scheduledStudent();
        Student none = studentOf("无课", adviser);

        StudentListResponseDto detail = studentService.detailStudentInfo(taught.getId());
        OrgClassLesson first = orgClassLessonDao.queryLessons(classId, courseId, subTypeA).get(0);
        // The latest lesson time in the detail is the end time of the first lesson queried for the
        // class, course and sub-type A.
        assertEquals(first.getEndTime().getTime(), detail.getLastestLessonTime().longValue());
        assertEquals(1, detail.getCourseCount());
        assertEquals(school.getName(), detail.getSchoolName());
        assertEquals("学科" + tag, detail.getSubjectName());
        // A student without lessons has no latest lesson time, yet still shows his adviser's name.
        assertNull(studentService.detailStudentInfo(none.getId()).getLastestLessonTime());
        assertEquals(adviser.getName(), studentService.detailStudentInfo(none.getId()).getAdviserName());

        // Binding an openid by the student's mobile makes the card report the student as bound to
        // WeChat, while the parent, never bound, stays NO.
        studentCommonService.getAndUpdateStudent(taught.getMobile(), "openid-" + tag);
        StudentTitleRespDto card = studentService.titleStudentInfo(taught.getId());
        assertEquals(taught.getName(), card.getName());
        assertEquals(courseName, card.getCourseNames());
        assertEquals(YesOrNoType.YES.getType(), card.getBindWechat());
        assertEquals(YesOrNoType.NO.getType(), card.getParentBindWechat());
        // The card's total price comes from the real price of 9950 set in scheduledStudent, which
        // it shows as 99.5, that is divided by 100.
        assertEquals(99.5, card.getTotalPrice());
        assertEquals(school.getName(), card.getSchoolName());

        // The teacher list holds only the teacher of the scheduled lessons and is empty for the
        // student without lessons.
        assertEquals(Lists.newArrayList(teacher.getName()),
                teachEffectService.getStudentTeacherList(taught.getId()).stream().map(IdAndNameDto::getName).collect(Collectors.toList()));
        assertTrue(teachEffectService.getStudentTeacherList(none.getId()).isEmpty());
        // An id of -1 matches no student, so both views throw BusinessException.
        assertThrows(BusinessException.class, () -> studentService.titleStudentInfo(-1L));
        assertThrows(BusinessException.class, () -> studentService.detailStudentInfo(-1L));
    }

    /** The class fixture's subject, sub-types and course. */
    private void aCourse() {
        // Fills the base-class fields subjectId, subTypeA, subTypeB, courseName and courseId that
        // class and lesson helpers read, so it must run before clazz or lessonReq.
        subjectId = subject("学科" + tag);
        subTypeA = subType(subjectId, "阅读" + tag);
        subTypeB = subType(subjectId, "写作" + tag);
        courseName = "课程" + tag;
        courseId = course(courseName, CourseType.ONEvN, "2", "1");
    }

    /** A student put into a class of a new course whose first lessons are scheduled a month ahead. */
    private Student scheduledStudent() throws Exception {
        // The course must exist before the class is made on it, and the student must be in the
        // class before the schedule is applied and lessons are added.
        aCourse();
        Role teachers = role("老师" + tag, RoleType.TEACHER);
        teacher = user("张老师" + tag, -1L, teachers, school);
        RoomDetail room = room("教室" + tag);
        classId = clazz("班" + tag, 10);
        // The returned student is the one the tests then check; the two classmates only fill the
        // class.
        Student student = joined(classId, "学员" + tag);
        // A class is scheduled with three students or more.
        joined(classId, "同学甲" + tag);
        joined(classId, "同学乙" + tag);
        // The price is set on the student's own enrol record, which the card later shows as its
        // total price.
        EnrollRecord record = enrollRecordDao.searchEnrollRecordByStudentIds(Sets.newHashSet(student.getId())).get(0);
        record.setRealPrice(9950L);
        enrollRecordDao.update(record, "realPrice");
        // The schedule is applied before lessons are added to the class.
        classService.applySchdule(classId);
        // Today at midnight plus 30 days, so every added lesson lies ahead and counts as the next
        // lesson.
        Date day = DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.DATE), 30);
        addLessons(day, lessonReq(classId, courseId, subTypeA, teacher, room, 2, 7, "09:00", "10:30"));
        // Adviser and subject are set after joining and written back together in one partial
        // update.
        student.setAdviserId(adviser.getId());
        student.setSubjectId(subjectId);
        studentDao.update(student, "adviserId", "subjectId");
        return student;
    }


    /**
     * The adviser sees only his own student in both lists, the head sees his subordinates'
     * students or the whole school, and the by-ids list spans schools.
     */
    @Test
    void listsShowMyStudentsTheSchoolsStudentsAndStudentsById() throws Exception {
        Student mine = studentOf("我的", adviser);
        Student assisted = studentOf("助教的", null);
        assisted.setAssistantId(assistant.getId());
        studentDao.update(assisted, "assistantId");
        Student unowned = studentOf("无主", null);
        Student elsewhere = student("外校" + tag, school("外校" + tag));
        // A clue given the same mobile as the adviser's student, so that student is flagged as
        // having a repeat.
        Student twin = clue("同号");
        twin.setMobile(mine.getMobile());
        studentDao.update(twin, "mobile");

        login(adviser);
        List<StudentListResponseDto> mineOnly = studentService.getMyStudentsList(byTag(), true, new PageDto());
        assertEquals(Sets.newHashSet(mine.getId()), ids(mineOnly));
        // A clue holds the same mobile.
        assertTrue(mineOnly.get(0).isHasRepeat());
        // For the adviser the all-students list also yields only his own student, while the head's
        // below adds the unowned one.
        assertEquals(Sets.newHashSet(mine.getId()), ids(studentService.getAllStudentList(byTag(), false, new PageDto())));

        login(head);
        // The head's subordinates are the adviser and the assistant.
        assertEquals(Sets.newHashSet(mine.getId(), assisted.getId()), ids(studentService.getMyStudentsList(byTag(), false, new PageDto())));
        StudentListReqDto query = byTag();
        List<StudentListResponseDto> all = studentService.getAllStudentList(query, true, new PageDto());
        // The other school's student and the clue with the shared mobile are both absent from the
        // head's school-wide list.
        assertEquals(Sets.newHashSet(mine.getId(), assisted.getId(), unowned.getId()), ids(all));

        // Ids are passed as a comma-separated string, and the by-ids list returns the other
        // school's student too.
        String idList = mine.getId() + "," + elsewhere.getId();
        List<StudentListResponseDto> byIds = studentService.getStudentListByIds(idList, true);
        assertEquals(Sets.newHashSet(mine.getId(), elsewhere.getId()), ids(byIds));
        // A blank id string returns an empty list rather than an error.
        assertTrue(studentService.getStudentListByIds(" ", false).isEmpty());
    }


    /**
     * The same two students are allocated to an adviser and a telemarketer, and one of them to an
     * assistant, each with a note and, for the adviser, a message.
     */
    @Test
    void studentsAreAllocatedToAnAdviserATmkAndAnAssistantWithANoteAndANotice() throws Exception {
        Student one = studentOf("甲", null);
        Student two = studentOf("乙", null);
        String both = one.getId() + "," + two.getId();

        // Each call takes a comma-separated id list and the ocean clue type.
        studentService.allocStudentToAdviser(both, adviser.getId(), ClueType.OCEAN.getType());
        studentService.allocStudentToTmk(both, tmk.getId(), ClueType.OCEAN.getType());
        studentService.allocStudentToAssistant(one.getId().toString(), assistant.getId(), ClueType.OCEAN.getType());
        Student allocated = studentDao.getStudentById(one.getId());
        assertEquals(adviser.getId().longValue(), allocated.getAdviserId());
        assertEquals(tmk.getId().longValue(), allocated.getTmkId());
        assertEquals(assistant.getId().longValue(), allocated.getAssistantId());
        assertEquals(tmk.getId().longValue(), studentDao.getStudentById(two.getId()).getTmkId());
        List<StudentComment> notes = studentCommentDao.getCommentList(one.getId(), null, null, null);
        // One note per allocation, so the student given to all three roles has three notes.
        assertEquals(3, notes.size());
        assertTrue(notes.stream().anyMatch(n -> n.getContent().contains("分配给助教【" + assistant.getName() + "】")));
        // The adviser receives a message that names him as the course adviser assigned.
        assertTrue(messageQueryService.queryReceiveMessage(adviser.getId(), null).get(0).getMessageInfo().getContent()
                .contains("分配给课程顾问【" + adviser.getName() + "】"));

        // The telemarketer's id is refused as an adviser because of his role.
        assertEquals("用户非课程顾问", assertThrows(BusinessException.class,
                () -> studentService.allocStudentToAdviser(both, tmk.getId(), ClueType.OCEAN.getType())).getMessage());
        // A list holding an id that matches no student fails the whole call with the clue-error
        // message.
        assertEquals("线索错误", assertThrows(BusinessException.class,
                () -> studentService.allocStudentToAssistant(both + ",-1", assistant.getId(), ClueType.OCEAN.getType())).getMessage());
        // A list that is not made of numbers is refused before any student is looked up.
        assertEquals("学生集合不正确", assertThrows(BusinessException.class,
                () -> studentService.allocStudentToTmk("x", tmk.getId(), ClueType.OCEAN.getType())).getMessage());
        // The assistant cannot allocate a private student that isn't his.
        login(assistant);
        Student others = studentOf("丙", null);
        assertEquals("无权操作该线索", assertThrows(BusinessException.class,
                () -> studentService.allocStudentToAssistant(others.getId().toString(), assistant.getId(), ClueType.PRIVATE.getType())).getMessage());
    }


    /**
     * Manual marking accepts only the normal status; freezing and resuming go through
     * classService.reset, and a scheduled job moves students between the past and studying browse
     * types.
     */
    @Test
    void studentStatusIsMarkedFrozenResumedAndSyncedWithTheLessonsLeft() throws Exception {
        Student student = scheduledStudent();
        studentService.modifyStudentStatus(student.getId(), StudentStatus.NORMARL.getStatus());
        assertEquals("学员停课、结课状态不能进行手工标注", assertThrows(BusinessException.class,
                () -> studentService.modifyStudentStatus(student.getId(), StudentStatus.FROZEN.getStatus())).getMessage());

        // A lesson of another enrolment of his, locked to his 1v1 class, stays in that class.
        classService.saveOrUpdate(classReq("一对一" + tag, 1, course("一对一" + tag, CourseType.ONEvOne, "100", "100")));
        Long single = classService.searchClass("一对一" + tag, null, null, null, null, null).get(0).getId();
        // A second enrolment of the student on the same course; its course row is locked to the
        // one-to-one class.
        var held = enrollCourseDao.getEnrollCourse(enrol(student, 1, 0).getId(), courseId);
        held.setLockClassId(single);
        enrollCourseDao.update(held, "lockClassId");
        // One lesson of that enrolment is moved into the locked class.
        var kept = enrollStudentLessonDao.getEnrollCourseLessons(held.getEnrollId(), courseId).get(0);
        kept.setClassId(single);
        enrollStudentLessonDao.update(kept, "classId");

        // Freezing sets the frozen status and browse type and clears the class of every lesson
        // (classId 0) except the one held in the locked class.
        classService.reset(student.getId(), StudentStatus.FROZEN.getStatus());
        Student frozen = studentDao.getStudentById(student.getId());
        assertEquals(StudentStatus.FROZEN.getStatus(), frozen.getStudentStatus());
        assertEquals(StudentBrowseType.FROZEN.getType(), frozen.getBrowseType());
        assertTrue(lessons(student).stream().allMatch(l -> l.getClassId() == 0L || l.getId().equals(kept.getId())), lessons(student).toString());
        assertEquals(single, enrollStudentLessonDao.getById(kept.getId()).getClassId());
        // Resuming sets the browse type back to studying.
        classService.reset(student.getId(), StudentStatus.NORMARL.getStatus());
        assertEquals(StudentBrowseType.STUDYING.getType(), studentDao.getStudentById(student.getId()).getBrowseType());
        // A clue is refused, since only students can be frozen or resumed.
        assertEquals("只有学员才可以恢复/停课", assertThrows(BusinessException.class,
                () -> classService.reset(clue("线索").getId(), StudentStatus.FROZEN.getStatus())).getMessage());

        // The first student has no enrolment, while the second is enrolled yet marked past;
        // syncStudentStatus should reverse the second one's mark.
        Student idle = studentOf("无课", null);
        Student past = studentOf("往期", null);
        enrol(past, 1, 0);
        past.setBrowseType(StudentBrowseType.PAST.getType());
        studentDao.update(past, "browseType");
        // After the sync the student with no enrolment is past and finished, and the enrolled one
        // is studying again.
        clueTaskService.syncStudentStatus();
        assertEquals(StudentBrowseType.PAST.getType(), studentDao.getStudentById(idle.getId()).getBrowseType());
        assertEquals(StudentStatus.FINISHED.getStatus(), studentDao.getStudentById(idle.getId()).getStudentStatus());
        assertEquals(StudentBrowseType.STUDYING.getType(), studentDao.getStudentById(past.getId()).getBrowseType());
    }


    /**
     * The 26 import columns in the order the upload expects; the error workbook puts its reason in
     * the next column, index 26.
     */
    private static final String[] IMPORT_HEADER = { "机构名称", "品类", "年收入", "年利润", "年利润水平", "合伙人/核心管理者",
            "中层员工", "专职老师", "兼职老师", "专职员工", "兼职员工", "校区", "总教学面积", "平均班容量", "非考试类续班率", "平均满班率",
            "机构身份", "学员姓名", "手机号", "职务", "性别", "邮箱", "微信号", "文化衫尺码", "身份证号", "出生日期" };

    /** An import row: the name in the first column, the required student name, mobile and gender, a WeChat id. */
    private static String[] importRow(String name, String studentName, String mobile, String gender) {
        String[] row = new String[IMPORT_HEADER.length];
        Arrays.fill(row, "");
        row[0] = name;
        row[17] = studentName;
        row[18] = mobile;
        row[20] = gender;
        row[22] = "wx-" + name;
        return row;
    }

    /**
     * Of the five data rows only the first is valid; the others lack a name, have a short mobile,
     * have an unknown gender or have a name of spaces.
     */
    @Test
    void studentsAreImportedFromExcelAndCsvAndFailingRowsGoToTheErrorWorkbook() throws Exception {
        String good = mobile();
        Workbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet();
        List<String[]> rows = Lists.newArrayList(IMPORT_HEADER, importRow("导入甲" + tag, "甲", good, "男"),
                importRow("导入乙" + tag, "", mobile(), "女"), importRow("导入丙" + tag, "丙", "12345", "男"),
                importRow("导入丁" + tag, "丁", mobile(), "未知"), importRow("导入己" + tag, "  ", mobile(), "男"));
        for (int r = 0; r < rows.size(); r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < IMPORT_HEADER.length; c++) {
                row.createCell(c).setCellValue(rows.get(r)[c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // The import runs as a task and counts 1 success and 4 failures.
        TaskStatus status = imported("students.xlsx", out.toByteArray());
        assertNull(status.getException());
        assertEquals(1, status.getSuccessCount());
        assertEquals(4, status.getFailCount());
        // The saved student takes its name from the first column, the school from the upload call,
        // and the caller, the head, as creator.
        Student saved = studentDao.getStudentByMobiles(good).get(0);
        assertEquals("导入甲" + tag, saved.getName());
        assertEquals(school.getId().longValue(), saved.getSchoolId());
        assertEquals(GenderType.MALE.getType(), saved.getGender());
        assertEquals("wx-导入甲" + tag, saved.getWechat());
        assertEquals(head.getId().longValue(), saved.getCreatorId());
        // Failed rows are copied in input order into a sheet of the error workbook, each with its
        // reason after the last column.
        try (Workbook errors = WorkbookFactory.create(new URL(status.getErrorFileUrl()).openStream())) {
            Sheet failed = errors.getSheet("错误信息表");
            assertEquals("错误原因", failed.getRow(0).getCell(IMPORT_HEADER.length).getStringCellValue());
            assertEquals("【学员姓名】不能为空", failed.getRow(1).getCell(IMPORT_HEADER.length).getStringCellValue());
            assertEquals("手机号码格式不正确", failed.getRow(2).getCell(IMPORT_HEADER.length).getStringCellValue());
            assertEquals("不识别的性别类型", failed.getRow(3).getCell(IMPORT_HEADER.length).getStringCellValue());
            // A name made only of spaces fails as an empty name.
            assertEquals("【学员姓名】不能为空", failed.getRow(4).getCell(IMPORT_HEADER.length).getStringCellValue());
        }

        String csvMobile = mobile();
        StringBuilder csv = new StringBuilder(String.join(",", IMPORT_HEADER)).append('\n');
        csv.append(String.join(",", importRow("导入戊" + tag, "戊", csvMobile, "女"))).append('\n');
        // A CSV with the same header is accepted too. With no failing row the error file URL is
        // empty rather than null, which is what lets imported stop waiting.
        TaskStatus fromCsv = imported("students.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(1, fromCsv.getSuccessCount());
        assertEquals("", fromCsv.getErrorFileUrl());
        assertEquals(GenderType.FEMALE.getType(), studentDao.getStudentByMobiles(csvMobile).get(0).getGender());

        // A header that differs from the expected one fails the whole task with an exception
        // instead of row errors.
        TaskStatus wrongHeader = imported("students.csv", "姓名,手机号\n甲,13800000000\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("上传文件的表头信息不正确!", wrongHeader.getException().getMessage());
    }

    /** Uploads the file as a student import of the school and waits until the task has ended. */
    private TaskStatus imported(String name, byte[] content) throws Exception {
        long taskId = uploadService.uploadFile(school.getId(), null, null, ShowInfoType.STUDENT.getCode(),
                new MockMultipartFile("file", name, null, content));
        for (int i = 0; i < 200; i++) {
            TaskStatus status = uploadService.getUploadStatus(taskId);
            if (status.getException() != null || status.getErrorFileUrl() != null) {
                return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("upload task " + taskId + " did not end");
    }


    /**
     * The adviser exports only his private students, and the export is logged; the head exports
     * the school's ocean students by query or by ids.
     */
    @Test
    void studentsAreExportedToAWorkbookByListOrByIds() throws Exception {
        Student mine = studentOf("导出甲", adviser);
        mine.setAssistantId(assistant.getId());
        studentDao.update(mine, "assistantId");
        Student other = studentOf("导出乙", null);

        login(adviser);
        // The first row is the header, so one student gives two rows; the name is the first column
        // and the assistant the last.
        List<Object[]> rows = export(null, byTag(), ClueType.PRIVATE.getType());
        assertEquals(2, rows.size());
        assertEquals("姓名", rows.get(0)[0]);
        assertEquals("助教", rows.get(0)[rows.get(0).length - 1]);
        assertEquals(mine.getName(), rows.get(1)[0]);
        assertEquals(mine.getMobile(), rows.get(1)[2]);
        assertEquals(school.getName(), rows.get(1)[3]);
        assertEquals(assistant.getName(), rows.get(1)[rows.get(1).length - 1]);
        // Each export writes an operation record under the caller's name that gives the row count.
        SearchOpRecordReq search = new SearchOpRecordReq();
        search.setUserName(adviser.getName());
        search.setOpType(OpRecordType.EXPORT_STUDENT.getType());
        assertEquals("导出1条数据", opRecordService.search(search, null).get(0).getContent());

        login(head);
        assertEquals(Sets.newHashSet(mine.getName(), other.getName()),
                export(null, byTag(), ClueType.OCEAN.getType()).stream().skip(1).map(r -> r[0]).collect(Collectors.toSet()));
        // With an id list the query is null, and only the listed student is exported.
        assertEquals(Lists.newArrayList(other.getName()),
                export(other.getId().toString(), null, ClueType.OCEAN.getType()).stream().skip(1).map(r -> r[0]).collect(Collectors.toList()));
        // An id list that is not made of numbers fails as an export error.
        assertEquals("导出失败", assertThrows(BusinessException.class,
                () -> export("x", null, ClueType.OCEAN.getType())).getMessage());
    }

    /**
     * Exports into a mock response, then reads the first sheet of the written workbook back as
     * rows, header included.
     */
    private List<Object[]> export(String ids, StudentListReqDto query, int type) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        exportClueService.exportStudent(ids, query, type, response);
        return ExcelExporterUtils.read(new ByteArrayInputStream(response.getContentAsByteArray()), 0);
    }


    /** A private clue of the adviser. */
    private Student clue(String name) {
        // A private clue of the adviser, allocated now; status, type, subject and allocation time
        // are written in one partial update.
        Student clue = student(name + tag, mobile(), school, adviser);
        clue.setStatus(ClueStatus.CLUE.getStatus());
        clue.setClueType(ClueType.PRIVATE.getType());
        clue.setSubjectId(0L);
        clue.setAdviserAllocateTime(new Date());
        studentDao.update(clue, "status", "clueType", "subjectId", "adviserAllocateTime");
        return clue;
    }

    /**
     * A telephone follow-up note for the student; the next follow time may be null.
     */
    private CommentRequestDto note(Student student, String content, Long nextFollowTime) {
        CommentRequestDto dto = new CommentRequestDto();
        dto.setStudentId(student.getId());
        dto.setContent(content);
        dto.setNextFollowTime(nextFollowTime);
        dto.setFollowType(FollowType.TELEPHONE.getType());
        return dto;
    }

    /**
     * On a clue, a note needs a next follow time and creates a future to-do; a note naming a to-do
     * completes it, and each adviser sees only his own notes.
     */
    @Test
    void followUpNotesOnAClueMakeATodoAndOthersNotesStayHidden() throws Exception {
        Student clue = clue("线索");
        login(adviser);
        long next = System.currentTimeMillis() + 24 * HOUR;
        // The note schedules a follow task a day ahead, titled with the clue's name, and stamps
        // the clue's last follow time.
        Long mine = studentCommentService.addComment(adviser.getId(), note(clue, "电话沟通" + tag, next));
        FollowTaskListAllDto tasks = followTaskService.getFollowTasks(clue.getId());
        assertEquals("跟进线索" + clue.getName(), tasks.getFutureList().get(0).getTitle());
        assertTrue(studentDao.getById(clue.getId()).getLastFollowTime() != null);
        // On a clue a note without a next follow time is refused.
        assertEquals("需要设置下次跟进时间", assertThrows(BusinessException.class,
                () -> studentCommentService.addComment(adviser.getId(), note(clue, "无时间", null))).getMessage());

        login(head);
        CommentRequestDto done = note(clue, "完成任务" + tag, next);
        // Giving the to-do's id with the note marks that backlog item as succeeded.
        done.setTaskId(tasks.getFutureList().get(0).getId());
        Long heads = studentCommentService.addComment(head.getId(), done);
        assertEquals(BackLogStatus.SUCC.getStatus(), backLogDao.getById(done.getTaskId()).getStatus());

        // login returns the caller passed to getCommentList; the adviser sees only his own note,
        // while the head sees both.
        List<CommentResponseDto> adviserSees = studentCommentService.getCommentList(login(adviser), clue.getId(), 0, new PageDto());
        assertEquals(Lists.newArrayList(mine), adviserSees.stream().map(CommentResponseDto::getCommentId).collect(Collectors.toList()));
        assertEquals(adviser.getName(), adviserSees.get(0).getUserName());
        assertEquals(Sets.newHashSet(mine, heads), studentCommentService.getCommentList(login(head), clue.getId(), 0, new PageDto())
                .stream().map(CommentResponseDto::getCommentId).collect(Collectors.toSet()));
        // A note that names a to-do no longer found is still kept.
        CommentRequestDto stale = note(clue, "旧任务" + tag, next);
        // An id that matches no to-do does not stop the note from being saved.
        stale.setTaskId(Long.MAX_VALUE);
        assertTrue(studentCommentDao.getById(studentCommentService.addComment(head.getId(), stale)) != null);
    }

    /**
     * A note on a student may carry stored files, while system notes appear beside staff notes
     * under a fixed user name.
     */
    @Test
    void notesOnAStudentCarryTheirFilesAndSystemNotesAndAreShownInDetail() throws Exception {
        Student student = studentOf("学员", adviser);
        File photo = new File(Files.createTempDirectory("note").toFile(), "photo.png");
        Files.write(photo.toPath(), "照片".getBytes(StandardCharsets.UTF_8));
        // The file is stored for the school first, and its storage id goes into the note as a
        // comma-separated string.
        Long storageId = storageService.storage(photo, school.getId(), false).getStorageId();
        login(adviser);
        // On a student, not a clue, a note with no next follow time is accepted.
        CommentRequestDto dto = note(student, "家访" + tag, null);
        dto.setStorageIds(storageId.toString());
        Long commentId = studentCommentService.addComment(adviser.getId(), dto);
        CommentRequestDto sys = note(student, "系统" + tag, null);
        Long sysId = studentCommentService.addSysComment(sys);

        // The assistant, who has no link to this student, still sees both notes.
        List<CommentResponseDto> notes = studentCommentService.getCommentList(login(assistant), student.getId(), 0, new PageDto());
        assertEquals(Sets.newHashSet(commentId, sysId), notes.stream().map(CommentResponseDto::getCommentId).collect(Collectors.toSet()));
        CommentResponseDto withPhoto = notes.stream().filter(n -> n.getCommentId().equals(commentId)).findFirst().get();
        // The note's URL serves the stored file's content.
        assertEquals("照片", IOUtils.toString(new URL(withPhoto.getUrls()), StandardCharsets.UTF_8));
        assertEquals("系统消息", notes.stream().filter(n -> n.getCommentId().equals(sysId)).findFirst().get().getUserName());

        CommentResponseDto detail = studentCommentService.getCommentDetail(commentId, student.getId());
        assertEquals("家访" + tag, detail.getContent());
        assertEquals(student.getName(), detail.getStudentName());
        assertEquals(ClueStatus.STUDENT.getLabel(), detail.getStatusStr());
        // Asking for the note under another student's id is refused as not belonging.
        assertEquals("跟进记录不属于该机构", assertThrows(BusinessException.class,
                () -> studentCommentService.getCommentDetail(commentId, clue("别的").getId())).getMessage());
        assertEquals("跟进记录不存在或已被删除", assertThrows(BusinessException.class,
                () -> studentCommentService.getCommentDetail(Long.MAX_VALUE, student.getId())).getMessage());
        // A null request to addSysComment returns null rather than throwing.
        assertNull(studentCommentService.addSysComment(null));
    }


    /**
     * An effect-sheet request with fixed scores of 95.5 total and 20.0 listening; teacherIds is a
     * comma-separated id list, or null or empty.
     */
    private TeachEffectReq sheet(Student student, String name, TeachEffectType type, String teacherIds) {
        TeachEffectReq req = new TeachEffectReq();
        req.setStudentId(student.getId());
        req.setName(name + tag);
        req.setTestType(type.getType());
        req.setTotal(95.5);
        req.setListening(20.0);
        req.setUserIds(teacherIds);
        return req;
    }

    /**
     * Sheets are kept per student by type, with one pending comment per distinct teacher; edits
     * replace the teachers, and deleted sheets can no longer be read.
     */
    @Test
    void learningEffectSheetsAreKeptWithTheTeachersCommentsListedByTypeAndDeleted() throws Exception {
        Student student = studentOf("学员", adviser);
        Role teachers = role("老师" + tag, RoleType.TEACHER);
        User one = user("甲老师" + tag, -1L, teachers, school);
        User two = user("乙老师" + tag, -1L, teachers, school);
        User three = user("丙老师" + tag, -1L, teachers, school);
        login(assistant);

        // Teacher one appears twice in the list, yet the sheet gets two comments, one per distinct
        // teacher.
        long stage = teachEffectService.addTeachEffect(sheet(student, "阶段", TeachEffectType.STAGE, one.getId() + "," + two.getId() + "," + one.getId()));
        TeachEffectResp detail = teachEffectService.detailTeachEffect(stage);
        assertEquals(95.5, detail.getTotal());
        assertEquals(20.0, detail.getListening());
        assertEquals(TeachEffectType.STAGE.getLabel(), detail.getTestTypeStr());
        assertEquals(Sets.newHashSet(one.getName(), two.getName()), detail.getTeachers().stream().map(IdAndNameDto::getName).collect(Collectors.toSet()));
        List<TeachEffectCommentResp> comments = teachEffectService.getComments(stage);
        assertEquals(2, comments.size());
        assertEquals(CommentStatus.UNCOMMENT.getLabel(), comments.get(0).getStatusStr());
        // Teacher one has one sheet still waiting for his comment.
        assertEquals(1, teachEffectService.getTeachEffectCountNoComment(one.getId()).intValue());

        // Editing with teachers two and three drops teacher one's comment, so his pending count
        // falls to 0.
        TeachEffectReq edit = sheet(student, "阶段改", TeachEffectType.STAGE, two.getId() + "," + three.getId());
        edit.setId(stage);
        edit.setTotal(88.0);
        teachEffectService.editTeachEffect(edit);
        assertEquals(88.0, teachEffectService.detailTeachEffect(stage).getTotal());
        assertEquals(Sets.newHashSet(two.getName(), three.getName()),
                teachEffectService.getComments(stage).stream().map(TeachEffectCommentResp::getTeacherName).collect(Collectors.toSet()));
        assertEquals(0, teachEffectService.getTeachEffectCountNoComment(one.getId()).intValue());

        // Null and empty teacher lists are both accepted.
        long fin = teachEffectService.addTeachEffect(sheet(student, "结课", TeachEffectType.FINAL, null));
        long history = teachEffectService.addTeachEffect(sheet(student, "历史", TeachEffectType.HISTORY, ""));
        // Each list returns only its own type: stage, final or history.
        assertEquals(Lists.newArrayList(stage), teachEffectService.getTeachEffectList(student.getId()).stream().map(TeachEffectResp::getId).collect(Collectors.toList()));
        assertEquals(Lists.newArrayList(fin), teachEffectService.getFinalTeachEffectList(student.getId()).stream().map(TeachEffectResp::getId).collect(Collectors.toList()));
        assertEquals(Lists.newArrayList(history), teachEffectService.getHistoryTeachEffectList(student.getId()).stream().map(TeachEffectResp::getId).collect(Collectors.toList()));

        // After deletion the sheet is gone from lists, and reading or deleting it again gives the
        // empty-sheet message.
        teachEffectService.delTeachEffect(fin);
        assertTrue(teachEffectService.getFinalTeachEffectList(student.getId()).isEmpty());
        assertEquals("测评为空", assertThrows(BusinessException.class, () -> teachEffectService.detailTeachEffect(fin)).getMessage());
        assertEquals("测评为空", assertThrows(BusinessException.class, () -> teachEffectService.delTeachEffect(fin)).getMessage());
        TeachEffectReq badType = sheet(student, "坏", TeachEffectType.STAGE, null);
        // A test type that matches no TeachEffectType is refused.
        badType.setTestType(9);
        assertEquals("测评类型不存在", assertThrows(BusinessException.class, () -> teachEffectService.addTeachEffect(badType)).getMessage());
        TeachEffectReq noStudent = sheet(student, "无人", TeachEffectType.STAGE, null);
        noStudent.setStudentId(-1L);
        assertEquals("学员不存在", assertThrows(BusinessException.class, () -> teachEffectService.addTeachEffect(noStudent)).getMessage());
        // Editing a request that has no sheet id gives the empty-sheet message.
        assertEquals("测评为空", assertThrows(BusinessException.class, () -> teachEffectService.editTeachEffect(noStudent)).getMessage());
        assertThrows(BusinessException.class, () -> teachEffectService.getTeachEffectList(-1L));
    }


    /**
     * The student and the parent are bound by mobile to separate openids, and each openid lists
     * the student with a signed token and a page link.
     */
    @Test
    void studentsAndParentsBoundToAWechatAreListedWithTheirPageLinks() throws Exception {
        Student student = studentOf("学员", adviser);
        String parentMobile = mobile();
        student.setContactsMobile(parentMobile);
        studentDao.update(student, "contactsMobile");
        String openId = "openid-stu-" + tag;
        String parentOpenId = "openid-par-" + tag;
        studentCommonService.getAndUpdateStudent(student.getMobile(), openId);
        studentCommonService.getAndUpdateStudentParent(parentMobile, parentOpenId);

        List<WechatStudentListDto> mine = studentService.getStudentListsByOpenId(openId, UserRole.STUDENT.getRole());
        assertEquals(1, mine.size());
        assertEquals(student.getName(), mine.get(0).getStudentName());
        String token = mine.get(0).getToken();
        // The token decodes with EncryptUtils.strDecode into JSON of a RequestToken carrying the
        // student's id and mobile.
        RequestToken decoded = JacksonUtil.str2Obj(EncryptUtils.strDecode(token), RequestToken.class);
        assertEquals(student.getId(), decoded.getId());
        assertEquals(student.getMobile(), decoded.getMobile());
        // The link carries the openid, the token and the role as query parameters.
        assertEquals("http://127.0.0.1:8080/wechat/webauth/selectStu.ajax?openId=" + openId + "&token=" + token + "&userRole=1",
                mine.get(0).getJumpUrl());

        List<WechatStudentListDto> children = studentService.getStudentParentListsByOpenId(parentOpenId);
        // The parent's list shows the student's name with the parent suffix, and its token and
        // link carry the parent role.
        assertEquals(student.getName() + "家长", children.get(0).getStudentName());
        assertTrue(children.get(0).getJumpUrl().endsWith("&userRole=" + UserRole.PARENT.getRole()));
        assertEquals(UserRole.PARENT.getRole(), JacksonUtil.str2Obj(EncryptUtils.strDecode(children.get(0).getToken()), RequestToken.class).getUserRole());
        // Asked with the parent role, the parent's openid finds the child; asked with the student
        // role, it finds nothing.
        assertEquals(1, studentService.getStudentListsByOpenId(parentOpenId, UserRole.PARENT.getRole()).size());
        assertTrue(studentService.getStudentListsByOpenId(parentOpenId, UserRole.STUDENT.getRole()).isEmpty());
        assertTrue(studentService.getStudentParentListsByOpenId("none-" + tag).isEmpty());
    }


    /**
     * With a class, only students enrolled in its course and not yet in it are offered; without
     * one, every tagged student of the school but frozen ones.
     */
    @Test
    void studentsToPutIntoAClassAreTheOnesEnrolledInItsCourseAndNotYetIn() throws Exception {
        aCourse();
        // Class capacity is 3, which the full-class check relies on.
        classId = clazz("班" + tag, 3);
        Student enrolled = studentOf("报名", adviser);
        enrol(enrolled, 2, 1);
        Student inClass = joined(classId, "在班" + tag);
        Student clue = clue("线索");
        studentOf("未报名", adviser);

        // The student already in the class, the clue and the unenrolled student are all left out.
        assertEquals(Sets.newHashSet(enrolled.getId()), baseIds(studentService.getStudentBaseInfo(tag, null, classId, new PageDto())));
        Set<Long> anyone = baseIds(studentService.getStudentBaseInfo(tag, null, null, new PageDto()));
        assertTrue(anyone.containsAll(Sets.newHashSet(enrolled.getId(), inClass.getId(), clue.getId())), anyone.toString());
        // Without a class the four tagged students of this school are returned, clue included.
        assertEquals(4, anyone.size());
        // A frozen student drops out, leaving 3.
        classService.reset(enrolled.getId(), StudentStatus.FROZEN.getStatus());
        assertEquals(3, studentService.getStudentBaseInfo(tag, null, null, new PageDto()).size());

        assertEquals("班级不存在或已经被删除", assertThrows(BusinessException.class,
                () -> studentService.getStudentBaseInfo(tag, null, Long.MAX_VALUE, new PageDto())).getMessage());
        // With these two the class holds 3 of 3, so the lookup for that class is refused.
        joined(classId, "满员甲" + tag);
        joined(classId, "满员乙" + tag);
        assertEquals("班级人数已报满，不能进入班级", assertThrows(BusinessException.class,
                () -> studentService.getStudentBaseInfo(tag, null, classId, new PageDto())).getMessage());
    }

    /**
     * Collects base-info ids as a set so that order doesn't matter.
     */
    private static Set<Long> baseIds(List<StudentBaseInfoDto> dtos) {
        return dtos.stream().map(StudentBaseInfoDto::getId).collect(Collectors.toSet());
    }
}
