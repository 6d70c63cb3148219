/*
 * Tests staff sign-in, student sign-in and lesson comments against the services. Lessons, teacher
 * assignments and WeChat bindings are written straight through the DAOs, because the tests only
 * need the rows. Each test starts with a fresh school and a logged-in teacher, and builds its
 * requests with the small helpers at the end. Refusals are checked by the exact BusinessException
 * message. WeChat effects are read back from the StandInServer's record of template pushes for
 * each openId.
 */
package com.ixtavan.wedo.sal.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.enums.CommentStatus;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.upload.StorageUtil;
import com.ixtavan.wedo.dal.office.dao.StudentSigninDao;
import com.ixtavan.wedo.dal.office.dao.TeacherStudentCommentDao;
import com.ixtavan.wedo.dal.office.dto.SearchUserSigninReqDto;
import com.ixtavan.wedo.dal.office.dto.TeacherStudentCommentDto;
import com.ixtavan.wedo.dal.office.po.StudentSignin;
import com.ixtavan.wedo.dal.office.po.TeacherStudentComment;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.upload.dao.StorageDao;
import com.ixtavan.wedo.dal.upload.po.Storage;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.wechat.dao.WechatMobileDao;
import com.ixtavan.wedo.dal.wechat.po.WechatMobile;
import com.ixtavan.wedo.sal.office.dto.LessonCommentReqDto;
import com.ixtavan.wedo.sal.office.dto.SearchUserSigninRespDto;
import com.ixtavan.wedo.sal.office.dto.StudentSigninReqDto;
import com.ixtavan.wedo.sal.office.dto.UserSigninReqDto;
import com.ixtavan.wedo.sal.office.service.LessonCommentService;
import com.ixtavan.wedo.sal.office.service.StudentSigninService;
import com.ixtavan.wedo.sal.office.service.UserSigninService;
import com.ixtavan.wedo.sal.upload.service.StorageService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.StandInServer;

/**
 * Staff sign-in, student sign-in and lesson comments through the start's context; the lessons, their
 * teachers and the WeChat bindings are made through the DAOs.
 */
class OfficeJobsTest extends JobsTestBase {

    /**
     * One hour in milliseconds (3,600,000), used to build times within a day and as the tolerance
     * for "now".
     */
    private static final long HOUR = 3600_000L;

    @Autowired private UserSigninService userSigninService;
    @Autowired private StudentSigninService studentSigninService;
    @Autowired private LessonCommentService lessonCommentService;
    @Autowired private StorageService storageService;
    @Autowired private StorageDao storageDao;
    @Autowired private StudentSigninDao studentSigninDao;
    @Autowired private TeacherStudentCommentDao teacherStudentCommentDao;
    @Autowired private OrgClassLessonDao orgClassLessonDao;
    @Autowired private OrgTeacherLessonDao orgTeacherLessonDao;
    @Autowired private WechatMobileDao wechatMobileDao;

    /**
     * tag() gives each test its own suffix, so names such as the teacher's match only this test's
     * rows when searched.
     */
    private String tag;
    private School school;
    private Role teacherRole;
    private User teacher;

    /**
     * Before each test: a new school, a TEACHER role, and a teacher with -1L as the superior id;
     * the teacher stays logged in unless a test switches.
     */
    @BeforeEach
    void makeSchoolAndTeacher() throws Exception {
        tag = tag();
        school = school("校区" + tag);
        teacherRole = role("老师" + tag, RoleType.TEACHER);
        teacher = user("老师" + tag, -1L, teacherRole, school);
        login(teacher);
    }

    @Test
    void staffSigninKeepsItsPhotoAndIsCountedAndSearched() throws Exception {
        // A real file is stored through StorageService, so a storage row with fid, sn and mimetype
        // exists and its URL can be built the same way the search builds pics.
        File photo = new File(Files.createTempDirectory("signin").toFile(), "photo.jpg");
        Files.write(photo.toPath(), "照片".getBytes(StandardCharsets.UTF_8));
        Long storageId = storageService.storage(photo, school.getId(), false).getStorageId();
        Storage storage = storageDao.getById(storageId);
        String url = StorageUtil.constructUrl(storage.getFid(), storage.getSn(), storage.getMimetype());

        UserSigninReqDto dto = new UserSigninReqDto();
        // Fragments that are no plain number, and ids with no storage row, give no picture.
        dto.setStorageIds(storageId + ", 7,,x,-1");
        long first = userSigninService.saveUserSignin(teacher.getId(), dto);
        // A second sign-in with no storage ids at all still counts, giving 2.
        userSigninService.saveUserSignin(teacher.getId(), new UserSigninReqDto());
        assertEquals(2, userSigninService.getSigninCountByUserId(teacher.getId()));

        // The search is by name, with no day bounds.
        SearchUserSigninReqDto byName = search(teacher.getName(), null);
        List<SearchUserSigninRespDto> found = userSigninService.search(byName, null);
        assertEquals(2, found.size());
        // The sign-in with a photo is picked out by the id that saveUserSignin returned.
        SearchUserSigninRespDto withPhoto = found.stream().filter(s -> s.getId() == first).findFirst().get();
        // Of "id, 7,,x,-1", only the real storage id gives a picture, so pics is exactly that one
        // URL.
        assertEquals(url, withPhoto.getPics());
        assertEquals(teacher.getName(), withPhoto.getUserName());
        // The sign-in time is set on save, so it lies within an hour of now.
        assertTrue(Math.abs(System.currentTimeMillis() - withPhoto.getSigninTime()) < HOUR);
    }

    @Test
    void signinSearchNarrowsByQueryAndDayAndSearchByUserKeepsToTheUser() {
        userSigninService.saveUserSignin(teacher.getId(), new UserSigninReqDto());
        long now = System.currentTimeMillis();
        // Nobody matches: nothing, not every sign-in.
        assertTrue(userSigninService.search(search("无此人" + tag, null), null).isEmpty());
        // Equal bounds cover the whole day; a range that ended yesterday finds nothing.
        assertEquals(1, userSigninService.search(search(teacher.getName(), now), null).size());
        // today is local midnight, so today - 24 * HOUR is yesterday's midnight.
        long today = DateUtils.truncate(new Date(now), Calendar.DAY_OF_MONTH).getTime();
        SearchUserSigninReqDto yesterday = search(teacher.getName(), today - 24 * HOUR);
        // The range runs from yesterday's midnight to one millisecond before today's, so it
        // excludes the sign-in made a moment ago.
        yesterday.setEndTime(today - 1);
        assertTrue(userSigninService.search(yesterday, null).isEmpty());
        // searchByUser ignores the query.
        List<SearchUserSigninRespDto> own = userSigninService.searchByUser(teacher.getId(), search("无此人" + tag, now), null);
        assertEquals(1, own.size());
        // This sign-in was saved without storage ids, so it has no pics.
        assertNull(own.get(0).getPics());
    }

    @Test
    void studentSigninKeepsOneRowADayAndOnlyTheEditorRoleWritesPastDays() throws Exception {
        Student student = student("学生" + tag, school);
        // Request dates below are given as midnight plus hours, so each one falls on a known day.
        long today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH).getTime();
        // A request dated 12:00 today with arrival at 09:00 and no leave time creates the day's
        // row.
        long id = studentSigninService.saveStudentSignin(teacher.getId(), signin(student, today + 12 * HOUR, today + 9 * HOUR, null));
        // A second save for the same student and day returns the same id. Its 0L arrival does not
        // replace 09:00, and its 17:00 leave time is added.
        assertEquals(id, studentSigninService.saveStudentSignin(teacher.getId(), signin(student, today, 0L, today + 17 * HOUR)));
        StudentSignin row = studentSigninDao.getById(id);
        assertEquals(today + 9 * HOUR, row.getSigninTime().getTime());
        assertEquals(today + 17 * HOUR, row.getLeaveTime().getTime());
        // The stored date is midnight, even though the first request gave 12:00.
        assertEquals(today, row.getSigninDate().getTime());

        long yesterday = today - 24 * HOUR;
        // Yesterday's date with arrival at 09:00 yesterday.
        StudentSigninReqDto past = signin(student, yesterday, yesterday + 9 * HOUR, null);
        assertEquals("无权编辑历史的签到记录", assertThrows(BusinessException.class,
                () -> studentSigninService.saveStudentSignin(teacher.getId(), past)).getMessage());

        // The editor's role has STUDENT_ALL_SIGNIN_EDIT and is logged in before saving; with it
        // the same past request is accepted.
        User editor = user("教务" + tag, -1L, role("教务" + tag, RoleType.TEACHER, PermissionCode.STUDENT_ALL_SIGNIN_EDIT), school);
        login(editor);
        long pastId = studentSigninService.saveStudentSignin(editor.getId(), past);
        assertEquals(yesterday, studentSigninDao.getById(pastId).getSigninDate().getTime());
        // The row records the user who saved it, here the editor.
        assertEquals(editor.getId().longValue(), studentSigninDao.getById(pastId).getUserId());
    }

    @Test
    void studentSigninRefusesMissingStudentMissingTimesAndTimesOnAnotherDay() {
        Student student = student("学生" + tag, school);
        long today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH).getTime();
        // new Student() has no id, so signin() sends -1 and the student lookup fails.
        assertEquals("学员不存在", refused(signin(new Student(), today, today + HOUR, null)));
        // A 0L arrival with no leave time counts as no sign-in time.
        assertEquals("没有签到时间", refused(signin(student, today, 0L, null)));
        // Arrival one hour before the requested day's midnight lies on the day before, so it is
        // refused.
        assertEquals("到校时间填写错误", refused(signin(student, today, today - HOUR, null)));
        // Leaving 25 hours after midnight is the next day, so it is refused.
        assertEquals("离校时间填写错误", refused(signin(student, today, null, today + 25 * HOUR)));
    }

    @Test
    void lessonCommentIsWrittenByTheLessonsTeacherOnceAndRead() {
        // Two lessons of the same teacher; only the first gets a comment, so the second shows the
        // uncommented state.
        long lesson = lesson(teacher);
        long other = lesson(teacher);
        LessonCommentReqDto dto = new LessonCommentReqDto();
        dto.setLessonId(lesson);
        dto.setContent("讲了时态" + tag);
        // The dto is reused below, so this assignment text is sent again with the second comment.
        dto.setAssingmentContent("作文一篇");
        long id = lessonCommentService.comment(teacher.getId(), dto);
        dto.setContent("讲了从句" + tag);
        // Commenting the same lesson again edits the existing comment and returns its id.
        assertEquals(id, lessonCommentService.comment(teacher.getId(), dto));

        LessonCommentReqDto read = lessonCommentService.getCommentDetail(lesson);
        assertEquals("讲了从句" + tag, read.getContent());
        assertEquals("作文一篇", read.getAssingmentContent());
        assertEquals(CommentStatus.COMMENT.getStatus(), read.getStatus());
        // A lesson with no comment still gives a detail, with status UNCOMMENT.
        assertEquals(CommentStatus.UNCOMMENT.getStatus(), lessonCommentService.getCommentDetail(other).getStatus());
        Map<Long, LessonCommentReqDto> both = lessonCommentService.getCommentDetailAndCache(Lists.newArrayList(lesson, other));
        // The batch map holds only lessons that have a comment, so the uncommented lesson is left
        // out and the size is 1.
        assertEquals(1, both.size());
        assertEquals(read.getContent(), both.get(lesson).getContent());
    }

    @Test
    void lessonCommentRefusesOtherTeachersAndMissingLessons() throws Exception {
        long lesson = lesson(teacher);
        // Another teacher of the same role and school, who is not assigned to the lesson.
        User stranger = user("别的老师" + tag, -1L, teacherRole, school);
        LessonCommentReqDto dto = new LessonCommentReqDto();
        // The checks run in order: a missing lesson id is refused before any lookup.
        assertEquals("请选择课节", assertThrows(BusinessException.class,
                () -> lessonCommentService.comment(teacher.getId(), dto)).getMessage());
        dto.setLessonId(-1L);
        // -1 matches no lesson row.
        assertEquals("课节不存在", assertThrows(BusinessException.class,
                () -> lessonCommentService.comment(teacher.getId(), dto)).getMessage());
        assertThrows(BusinessException.class, () -> lessonCommentService.getCommentDetail(-1L));
        dto.setLessonId(lesson);
        // Only a teacher assigned to the lesson through OrgTeacherLesson may comment on it.
        assertEquals("老师无权反馈该课节", assertThrows(BusinessException.class,
                () -> lessonCommentService.comment(stranger.getId(), dto)).getMessage());

        TeacherStudentCommentDto onStudent = new TeacherStudentCommentDto();
        onStudent.setLessonId(lesson);
        onStudent.setStudentId(student("学生" + tag, school).getId());
        // The per-student comment has its own refusal message for the same case.
        assertEquals("老师无权对该课节做评价", assertThrows(BusinessException.class,
                () -> lessonCommentService.comment(stranger.getId(), onStudent)).getMessage());
        // An unknown comment id gives null here, whereas getCommentDetail throws.
        assertNull(lessonCommentService.getLessonStudentComment(-1L));
    }

    @Test
    void studentCommentIsKeptPerTeacherAndReachesTheWechatOfStudentParentTeacherAndAssistant() throws Exception {
        User assistant = user("助教" + tag, -1L, teacherRole, school);
        for (User staff : Lists.newArrayList(teacher, assistant)) {
            // Staff openIds start with "openid-office-", which the loop below uses to tell staff
            // pushes from student and parent pushes.
            staff.setWeixinOpenId("openid-office-" + staff.getId());
            userDao.update(staff, "weixinOpenId");
        }
        Student student = student("学生" + tag, school);
        student.setAssistantId(assistant.getId());
        // Setting the student's assistantId makes the assistant a receiver of the comment push.
        studentDao.update(student, "assistantId");
        String studentOpenId = bind(student, UserRole.STUDENT);
        String parentOpenId = bind(student, UserRole.PARENT);
        long lesson = lesson(teacher);

        TeacherStudentCommentDto dto = new TeacherStudentCommentDto();
        dto.setLessonId(lesson);
        dto.setStudentId(student.getId());
        dto.setComment("发言积极" + tag);
        long id = lessonCommentService.comment(teacher.getId(), dto);
        dto.setComment("作业认真" + tag);
        // A second comment by the same teacher on the same student and lesson returns the same id.
        assertEquals(id, lessonCommentService.comment(teacher.getId(), dto));

        // The second comment of the same teacher edits the first.
        List<TeacherStudentComment> rows = teacherStudentCommentDao.getCommentByStudentIdAndLessonIds(
                student.getId(), Lists.newArrayList(lesson));
        assertEquals(1, rows.size());
        assertEquals(teacher.getId(), rows.get(0).getTeacherId());
        TeacherStudentCommentDto read = lessonCommentService.getLessonStudentComment(id);
        assertEquals("作业认真" + tag, read.getComment());

        for (String openId : Lists.newArrayList(studentOpenId, parentOpenId, teacher.getWeixinOpenId(), assistant.getWeixinOpenId())) {
            List<Map<String, Object>> sent = StandInServer.sentWechatTemplates(openId);
            // Each save pushes once to every receiver, so each of the four openIds has two pushes;
            // index 1 is the edit.
            assertEquals(2, sent.size(), openId);
            Map<?, ?> data = (Map<?, ?>) sent.get(1).get("data");
            assertEquals("作业认真" + tag, ((Map<?, ?>) data.get("keyword3")).get("value"));
            assertEquals("WEDO-026", ((Map<?, ?>) data.get("keyword2")).get("value"));
            // Staff receive the staff template; the bound student and parent receive the student
            // template.
            assertEquals(openId.startsWith("openid-office-") ? "tpl-staff-notify" : "tpl-student-notify", sent.get(1).get("template_id"));
        }
        // The parent's push opens with the student's name followed by "家长", and the student's push
        // does not mention "家长".
        assertTrue(((Map<?, ?>) ((Map<?, ?>) StandInServer.sentWechatTemplates(parentOpenId).get(0).get("data"))
                .get("first")).get("value").toString().startsWith(student.getName() + "家长"));
        assertFalse(StandInServer.sentWechatTemplates(studentOpenId).get(0).get("data").toString().contains("家长"));
    }

    private SearchUserSigninReqDto search(String query, Long day) {
        SearchUserSigninReqDto dto = new SearchUserSigninReqDto();
        dto.setQuery(query);
        // Start and end are the same value, a day or null; equal bounds make the search cover that
        // whole day.
        dto.setStartTime(day);
        dto.setEndTime(day);
        return dto;
    }

    private StudentSigninReqDto signin(Student student, long date, Long signinTime, Long leaveTime) {
        StudentSigninReqDto dto = new StudentSigninReqDto();
        // A student with no id maps to -1, so a request can still be built for a student that
        // doesn't exist.
        dto.setStudentId(student.getId() == null ? -1L : student.getId());
        dto.setDate(date);
        dto.setSigninTime(signinTime);
        dto.setLeaveTime(leaveTime);
        return dto;
    }

    /**
     * Saves as the setup teacher, who lacks the past-day permission, and returns the refusal
     * message.
     */
    private String refused(StudentSigninReqDto dto) {
        return assertThrows(BusinessException.class,
                () -> studentSigninService.saveStudentSignin(teacher.getId(), dto)).getMessage();
    }

    /** A scheduled lesson of today, taught by the teacher. */
    private long lesson(User teacher) {
        // The lesson runs from now for one hour, so it lies on today's date.
        OrgClassLesson lesson = new OrgClassLesson();
        lesson.setStartTime(new Date());
        lesson.setEndTime(new Date(System.currentTimeMillis() + HOUR));
        lesson.setCreateTime(new Date());
        orgClassLessonDao.save(lesson);
        // The OrgTeacherLesson row links the teacher to the lesson, which is what the comment
        // checks look for.
        OrgTeacherLesson teacherLesson = new OrgTeacherLesson();
        teacherLesson.setLessonId(lesson.getId());
        teacherLesson.setTeacherId(teacher.getId());
        teacherLesson.setTeacherName(teacher.getName());
        orgTeacherLessonDao.save(teacherLesson);
        return lesson.getId();
    }

    /** Binds a new WeChat openId to the student in the given role. */
    private String bind(Student student, UserRole role) {
        WechatMobile binding = new WechatMobile();
        // The binding's userId is the student's id, and the role says whether it is the student's
        // own binding or a parent's.
        binding.setUserId(student.getId());
        binding.setUserRole(role.getRole());
        binding.setMobile(student.getMobile());
        // The openId is built from the role and the student id, so the student and parent bindings
        // of one student never share an openId.
        binding.setWeixinOpenId("wx-" + role.name().toLowerCase() + "-" + student.getId());
        binding.setCreateTime(new Date());
        wechatMobileDao.save(binding);
        return binding.getWeixinOpenId();
    }
}
