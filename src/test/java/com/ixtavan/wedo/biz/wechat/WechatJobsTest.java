/*
 * Checks what the WeChat services return to students, teachers, staff and parents against data
 * each test builds itself. Setup logs in with the base course and creates a teacher with an open
 * id, a room and a class with three students, then applies the class schedule. Tests add lessons
 * through schedule, which reads the classId, teacher and room fields that setup fills, so setup
 * must run before any helper. Outgoing WeChat template messages are read back from StandInServer
 * by open id, and value pulls one template field out of them. Ids are compared after sorting, so
 * the order in which a service returns its items never matters.
 */
package com.ixtavan.wedo.biz.wechat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.biz.wechat.dto.WechatClassInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatClueInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatCourseInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatLearningTask;
import com.ixtavan.wedo.biz.wechat.dto.WechatLessonInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatListFeedbackReq;
import com.ixtavan.wedo.biz.wechat.dto.WechatListFeedbackRespDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentFeedback;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentFeedbackDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatTeachEffectInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatTeachEffectReq;
import com.ixtavan.wedo.biz.wechat.dto.WechatTeacherStatistic;
import com.ixtavan.wedo.biz.wechat.service.WechatCommonService;
import com.ixtavan.wedo.biz.wechat.service.WechatLessonService;
import com.ixtavan.wedo.biz.wechat.service.WechatMediaService;
import com.ixtavan.wedo.biz.wechat.service.WechatStaffService;
import com.ixtavan.wedo.biz.wechat.service.WechatStudentService;
import com.ixtavan.wedo.biz.wechat.service.WechatTeachEffectService;
import com.ixtavan.wedo.biz.wechat.service.WechatTeacherService;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.CommentStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.FeedbackStatus;
import com.ixtavan.wedo.common.enums.LearningSubtaskType;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.SigninStatus;
import com.ixtavan.wedo.common.enums.TeachEffectType;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.HttpClientUtils;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.PropertiesReader;
import com.ixtavan.wedo.common.util.upload.StorageUtil;
import com.ixtavan.wedo.dal.office.dto.TeacherStudentCommentDto;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.student.dao.TeachEffectCommentDao;
import com.ixtavan.wedo.dal.student.dao.TeachEffectDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffect;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffectComment;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.upload.dao.StorageDao;
import com.ixtavan.wedo.dal.upload.po.Storage;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.wechat.dao.WechatMobileDao;
import com.ixtavan.wedo.dal.wechat.po.WechatMobile;
import com.ixtavan.wedo.sal.office.dto.LessonCommentReqDto;
import com.ixtavan.wedo.sal.office.dto.StudentSigninReqDto;
import com.ixtavan.wedo.sal.office.service.LessonCommentService;
import com.ixtavan.wedo.sal.office.service.StudentSigninService;
import com.ixtavan.wedo.sal.schedule.service.ClassLessonService;
import com.ixtavan.wedo.sal.schedule.service.LessonConsumRecordService;
import com.ixtavan.wedo.sal.student.dto.learning.LearningSubtaskAddDto;
import com.ixtavan.wedo.sal.student.dto.learning.LearningTaskAddReqDto;
import com.ixtavan.wedo.sal.student.service.LearningTaskService;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.StandInServer;

/**
 * The WeChat portals, the parents' feedback, the lesson reminders and the voice uploads through
 * the start's context: a class of the base's course with three students, its lessons scheduled through
 * ClassLessonService with a teacher and a room of this test's own.
 */
class WechatJobsTest extends JobsTestBase {

    /**
     * One hour in milliseconds; the services take epoch-millisecond times, so today plus 19 * HOUR
     * is 19:00 on the current day.
     */
    private static final long HOUR = 3600_000L;

    @Autowired private WechatStudentService wechatStudentService;
    @Autowired private WechatTeacherService wechatTeacherService;
    @Autowired private WechatStaffService wechatStaffService;
    @Autowired private WechatTeachEffectService wechatTeachEffectService;
    @Autowired private WechatCommonService wechatCommonService;
    @Autowired private WechatMediaService wechatMediaService;
    @Autowired private WechatLessonService wechatLessonService;
    @Autowired private LessonConsumRecordService lessonConsumRecordService;
    @Autowired private LessonCommentService lessonCommentService;
    @Autowired private StudentSigninService studentSigninService;
    @Autowired private LearningTaskService learningTaskService;
    @Autowired private OrgClassLessonDao orgClassLessonDao;
    @Autowired private TeachEffectDao teachEffectDao;
    @Autowired private TeachEffectCommentDao teachEffectCommentDao;
    @Autowired private StorageDao storageDao;
    @Autowired private WechatMobileDao wechatMobileDao;

    /**
     * Teaches every lesson that schedule adds; its open id lets the reminder test find the
     * templates sent to it.
     */
    private User teacher;
    private RoomDetail room;
    /**
     * Reassigned by the reminder test, so after that point schedule and its lesson query target
     * the new class.
     */
    private Long classId;
    private Student first;
    private Student second;
    private Student third;
    /**
     * Midnight of the current day in the default time zone; every time of day in the tests is an
     * offset from it.
     */
    private Date today;

    @BeforeEach
    void aClassWithTwoStudents() throws Exception {
        logInWithACourse();
        teacher = user("张老师" + tag, -1L, role("老师" + tag, RoleType.TEACHER), school);
        // The open id is set on the entity and then written with an update of only that column.
        teacher.setWeixinOpenId("wx-teacher-" + teacher.getId());
        userDao.update(teacher, "weixinOpenId");
        room = room("一教" + tag);
        classId = clazz("班" + tag, 10);
        first = joined(classId, "甲" + tag);
        second = joined(classId, "乙" + tag);
        third = joined(classId, "丙" + tag);
        // Applied after all three students have joined; the teacher portal later counts three
        // students in the class.
        classService.applySchdule(classId);
        // Truncating to the day is what makes the HOUR offsets land on clock times, e.g. today + 8
        // * HOUR is 08:00.
        today = DateUtils.truncate(new Date(), Calendar.DATE);
    }

    /** count lessons of the sub-type, days apart from the day, taught by the teacher in the room. */
    private List<OrgClassLesson> schedule(Date day, Long subTypeId, int count, int days, String start, String end) {
        addLessons(day, lessonReq(classId, courseId, subTypeId, teacher, room, count, days, start, end));
        // The query returns every lesson of the class, course and sub-type; the filter keeps only
        // those starting at or after day.
        return orgClassLessonDao.queryLessons(classId, courseId, subTypeId).stream()
                .filter(l -> !l.getStartTime().before(day)).collect(Collectors.toList());
    }

    /** A day of this test's own, long ago, so that no other lesson lies in it. */
    private Date pastDay() {
        // The offset lies between 3000 and 5999 days back; for example nextInt returning 250 gives
        // 3250 days before today.
        return DateUtils.addDays(today, -3000 - RANDOM.nextInt(3000));
    }

    private void finish(OrgClassLesson lesson) {
        // Only the status column is written, so the lesson's times, teacher and room are left as
        // scheduled.
        lesson.setStatus(LessonStatus.FINISHED.getStatus());
        orgClassLessonDao.update(lesson, "status");
    }

    private void comment(Long lessonId, Student student, String text) {
        TeacherStudentCommentDto dto = new TeacherStudentCommentDto();
        dto.setLessonId(lessonId);
        dto.setStudentId(student.getId());
        dto.setComment(text);
        // The comment is saved under the teacher's id, as the lesson's teacher.
        lessonCommentService.comment(teacher.getId(), dto);
    }

    private static <T> List<Long> ids(List<T> items, Function<T, Long> id) {
        // Sorting ascending lets the tests compare against expected lists without depending on the
        // service's ordering.
        return items.stream().map(id).sorted().collect(Collectors.toList());
    }

    private static String value(Map<String, Object> message, String key) {
        // Template messages hold a data map from keyword to a map with a value entry.
        // String.valueOf turns a null value into the text null, and a missing keyword throws
        // NullPointerException.
        return String.valueOf(((Map<?, ?>) ((Map<?, ?>) message.get("data")).get(key)).get("value"));
    }


    @Test
    void theStudentPortalShowsTodaysLessonsClassesCoursesHistoryAndTasks() throws Exception {
        // The 10:00 to 11:30 slot is what gives the duration of 1.5 hours asserted below.
        OrgClassLesson todays = schedule(today, subTypeA, 1, 0, "10:00", "11:30").get(0);
        Date past = pastDay();
        OrgClassLesson old = schedule(past, subTypeA, 1, 0, "09:00", "10:00").get(0);
        // Finished before consumption, so the consumption run over the single day from past to
        // past plus one counts it; the portal then reports one lesson record and one consumed
        // lesson.
        finish(old);
        lessonConsumRecordService.doConsum("wechat" + tag, past, DateUtils.addDays(past, 1));
        comment(todays.getId(), first, "认真" + tag);

        long id = first.getId();
        assertEquals(1, wechatStudentService.getLessonCountTodayByStudent(id));
        assertEquals(1, wechatStudentService.getClassCountByStudent(id));
        assertEquals(1, wechatStudentService.getLessonRecordCountByStudent(id));

        // With a null date the assertion expects only today's lesson, not the past one.
        List<WechatLessonInfo> day = wechatStudentService.getLessonInfoByStudent(id, null);
        assertEquals(1, day.size());
        WechatLessonInfo lesson = day.get(0);
        assertEquals(todays.getId(), lesson.getId());
        assertEquals(Lists.newArrayList("班" + tag, courseName, teacher.getName(), room.getName(), school.getName()),
                Lists.newArrayList(lesson.getClassName(), lesson.getCourseName(), lesson.getTeacherName(), lesson.getRoomName(), lesson.getSchoolName()));
        assertEquals(1.5, lesson.getDurationHour());
        assertEquals("认真" + tag, lesson.getStudents().get(0).getComment().getComment());
        // A range whose start and end are both the past day's midnight returns the old lesson.
        assertEquals(Lists.newArrayList(old.getId()), ids(wechatStudentService.getLessonInfoByStudent(id, past.getTime(), past.getTime()), WechatLessonInfo::getId));

        WechatClassInfo clazz = wechatStudentService.getClassInfosByStudent(id).get(0);
        assertEquals(Lists.newArrayList(courseName, school.getName()), Lists.newArrayList(clazz.getCourseNames(), clazz.getSchoolNames()));
        assertEquals(3, clazz.getTotalCount());
        // Of the three lessons in the class record, only the finished and consumed old lesson
        // counts as consumed.
        assertEquals(1, clazz.getConsumerCount());
        WechatCourseInfo course = wechatStudentService.getCourseRecordsByStudent(id).get(0);
        assertEquals(courseId, course.getCourseId());
        assertEquals(1, course.getConsumerCount());
        assertEquals(3, course.getTotalCount());
        assertEquals(Lists.newArrayList(old.getId()), ids(wechatStudentService.getLessonRecordByCourse(id, courseId), WechatLessonInfo::getId));

        LearningTaskAddReqDto task = new LearningTaskAddReqDto();
        task.setStudentId(id);
        task.setTaskDate(today.getTime());
        // The task runs from 19:00 to 20:30, which the portal formats as the time range string
        // asserted below.
        task.setStartTime(today.getTime() + 19 * HOUR);
        task.setEndTime(today.getTime() + 20 * HOUR + HOUR / 2);
        LearningSubtaskAddDto words = new LearningSubtaskAddDto();
        words.setType(LearningSubtaskType.WORDS.getType());
        words.setContent("背单词" + tag);
        task.setSubtasks(Lists.newArrayList(words));
        learningTaskService.addLearningTask(task);
        // Queried with a time inside the day rather than the day's midnight, and the task is still
        // found.
        List<WechatLearningTask> tasks = wechatStudentService.getWechatStudentLearningTask(id, today.getTime() + 19 * HOUR);
        assertEquals(1, tasks.size());
        assertEquals(Lists.newArrayList("背单词" + tag, "词汇", "19:00~20:30"),
                Lists.newArrayList(tasks.get(0).getContent(), tasks.get(0).getLearningSubtaskTypeStr(), tasks.get(0).getTimeRangeStr()));

        // An unknown student id raises BusinessException carrying the service's not-found message.
        assertEquals("学员不存在", assertThrows(BusinessException.class, () -> wechatStudentService.getClassCountByStudent(-1L)).getMessage());
        assertEquals("课程不存在", assertThrows(BusinessException.class, () -> wechatStudentService.getLessonRecordByCourse(id, -1L)).getMessage());
    }


    @Test
    void theTeacherPortalShowsLessonsClassesStudentsAndTheMonthsHours() throws Exception {
        OrgClassLesson todays = schedule(today, subTypeA, 1, 0, "10:00", "11:30").get(0);
        // Today's lesson is the only finished one, and the month's record count of 1 comes from
        // it; the old lesson stays unfinished.
        finish(todays);
        Date past = pastDay();
        OrgClassLesson old = schedule(past, subTypeA, 1, 0, "09:00", "10:00").get(0);
        comment(todays.getId(), first, "认真" + tag);
        LessonCommentReqDto onLesson = new LessonCommentReqDto();
        onLesson.setLessonId(todays.getId());
        onLesson.setContent("讲了时态" + tag);
        lessonCommentService.comment(teacher.getId(), onLesson);

        long id = teacher.getId();
        assertEquals(1, wechatTeacherService.getLessonCountTodayByTeacher(id));
        assertEquals(1, wechatTeacherService.getClassCountByTeacher(id));
        assertEquals(1, wechatTeacherService.getLessonRecordCountMonthByTeacher(id));
        assertEquals(Lists.newArrayList(todays.getId()), ids(wechatTeacherService.getLessonInfosOfTeacher(id, null), WechatLessonInfo::getId));
        // A time one hour into the past day selects that day's lessons, so only the old lesson
        // comes back.
        assertEquals(Lists.newArrayList(old.getId()), ids(wechatTeacherService.getLessonInfosOfTeacher(id, past.getTime() + HOUR), WechatLessonInfo::getId));

        WechatLessonInfo detail = wechatTeacherService.getLessonInfoDetail(id, todays.getId());
        assertEquals("讲了时态" + tag, detail.getLessonComment().getContent());
        assertEquals(Lists.newArrayList(first.getId(), second.getId(), third.getId()), ids(detail.getStudents(), WechatStudentInfo::getId));
        for (WechatStudentInfo student : detail.getStudents()) {
            // Only the first student was commented on; every other student has no comment, or a
            // comment with no text.
            assertEquals(student.getId() == first.getId() ? "认真" + tag : null,
                    student.getComment() == null ? null : student.getComment().getComment());
        }

        assertEquals(Lists.newArrayList(classId), ids(wechatTeacherService.getClassesOfTeacher(id, null), WechatClassInfo::getClassId));
        // A year in which the class has no lessons gives an empty list.
        assertTrue(wechatTeacherService.getClassesOfTeacher(id, 1990).isEmpty());
        assertEquals(Lists.newArrayList(todays.getId(), old.getId()).stream().sorted().collect(Collectors.toList()),
                ids(wechatTeacherService.getLessonInfosOfClass(classId), WechatLessonInfo::getId));
        assertEquals(Lists.newArrayList(first.getId(), second.getId(), third.getId()), ids(wechatTeacherService.getStudentInfosOfClass(classId), WechatStudentInfo::getId));
        WechatClassInfo title = wechatTeacherService.getClassTitle(classId);
        assertEquals(Lists.newArrayList("班" + tag, courseName, school.getName()), Lists.newArrayList(title.getClassName(), title.getCourseNames(), title.getSchoolNames()));
        // The two scheduled lessons leave one of the three unscheduled: 3 minus 2 gives 1.
        assertEquals(Lists.newArrayList(3, 3, 1), Lists.newArrayList(title.getStudentCount(), title.getTotalCount(), title.getUnScheduleCount()));

        Calendar month = Calendar.getInstance();
        month.setTime(past);
        // Calendar.MONTH counts from zero, so one is added to get the month number the service
        // takes.
        WechatTeacherStatistic statistic = wechatTeacherService.getWechatTeacherStatistic(id, month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
        assertEquals(1, statistic.getClasses().size());
        assertEquals(Lists.newArrayList(old.getId()), ids(statistic.getClasses().get(0).getLessons(), WechatLessonInfo::getId));
        assertEquals(1, statistic.getDurations().size());
        // The old lesson's 09:00 to 10:00 slot gives the duration of 1.0, even though that lesson
        // was never finished.
        assertEquals(1.0, statistic.getDurations().get(0).getDuration());
        // A month with no lessons returns null rather than an empty statistic.
        assertNull(wechatTeacherService.getWechatTeacherStatistic(id, 1990, 1));

        User stranger = user("李老师" + tag, -1L, role("老师二" + tag, RoleType.TEACHER), school);
        // A teacher who does not teach the lesson is refused when it asks for the lesson's detail.
        assertEquals("老师无权反馈该课节", assertThrows(BusinessException.class,
                () -> wechatTeacherService.getLessonInfoDetail(stranger.getId(), todays.getId())).getMessage());
        assertEquals("课节不存在", assertThrows(BusinessException.class, () -> wechatTeacherService.getLessonInfoDetail(id, -1L)).getMessage());
        assertEquals("班级不存在", assertThrows(BusinessException.class, () -> wechatTeacherService.getClassTitle(-1L)).getMessage());
    }


    @Test
    void theStaffPortalListsMyCluesAndMyStudentsWithTheirSigninAndFeedback() throws Exception {
        User assistant = user("助教" + tag, -1L, role("助教" + tag, RoleType.ASSISTANT), school);
        User helper = user("助理" + tag, assistant.getId(), role("助理" + tag, RoleType.ASSISTANT), school);
        BaseLoginUser login = login(assistant);
        for (Student student : Lists.newArrayList(first, second)) {
            // The first student goes to the logged-in assistant, the second to the helper, and the
            // third to nobody; the list below expects both the first and second students.
            student.setAssistantId(student == first ? assistant.getId() : helper.getId());
            studentDao.update(student, "assistantId");
        }
        StudentSigninReqDto signin = new StudentSigninReqDto();
        signin.setStudentId(first.getId());
        signin.setDate(today.getTime());
        signin.setSigninTime(today.getTime() + 8 * HOUR);
        // Only the first student signs in, at 08:00 today, and feedback is saved only for the
        // second.
        studentSigninService.saveStudentSignin(assistant.getId(), signin);
        wechatStudentService.editFeedback(login, feedback(second, "很好" + tag));

        // 12:00 today selects the day whose sign-in and feedback state is listed.
        List<WechatStudentInfo> students = wechatStaffService.getStudentsList(login, today.getTime() + 12 * HOUR, new PageDto());
        Map<Long, WechatStudentInfo> byId = Maps.uniqueIndex(students, WechatStudentInfo::getId);
        assertEquals(Sets.newHashSet(first.getId(), second.getId()), byId.keySet());
        assertEquals(SigninStatus.SIGN.getStatus(), byId.get(first.getId()).getSigninStatus());
        assertEquals(FeedbackStatus.UNDO.getStatus(), byId.get(first.getId()).getFeedbackStatus());
        assertEquals(SigninStatus.UNSIGN.getStatus(), byId.get(second.getId()).getSigninStatus());
        assertEquals(FeedbackStatus.DONE.getName(), byId.get(second.getId()).getFeedbackStatusStr());
        assertEquals(2, wechatStaffService.getStudentCountByAssistant(login));

        Student tmkClue = clue("电销线索" + tag, ClueStatus.TMK, helper);
        Student adviserClue = clue("顾问线索" + tag, ClueStatus.CLUE, assistant);
        List<WechatClueInfo> tmks = wechatStaffService.getClueTmkList(login, tag, new PageDto());
        assertEquals(Lists.newArrayList(tmkClue.getId()), ids(tmks, WechatClueInfo::getId));
        // The TMK clue's left follow date is expected to be -1.
        assertEquals(-1, tmks.get(0).getLeftFollowDate());
        List<WechatClueInfo> advised = wechatStaffService.getClueAdviserList(login, tag, new PageDto());
        assertEquals(Lists.newArrayList(adviserClue.getId()), ids(advised, WechatClueInfo::getId));
        // The adviser clue was allocated three days and one hour ago, and the followed date counts
        // it as 3 whole days.
        assertEquals(3, advised.get(0).getFollowedDate());
        // Both clues count for the assistant, including the TMK clue whose owner is the helper.
        assertEquals(2, wechatStaffService.getClueCountByUserId(login));

        // The helper sees the clues of neither list, unless granted every clue.
        BaseLoginUser helperLogin = login(helper);
        assertTrue(wechatStaffService.getClueAdviserList(helperLogin, tag, new PageDto()).isEmpty());
        User head = user("主管" + tag, -1L, role("主管" + tag, RoleType.ADVISER, PermissionCode.CLUE_MY_ALL), school);
        // With CLUE_MY_ALL, a user who owns no clue sees the adviser clue owned by the assistant.
        assertEquals(Lists.newArrayList(adviserClue.getId()), ids(wechatStaffService.getClueAdviserList(login(head), tag, new PageDto()), WechatClueInfo::getId));
    }

    private Student clue(String name, ClueStatus status, User owner) {
        Student clue = new Student();
        clue.setName(name);
        clue.setMobile(mobile());
        clue.setSchoolId(school.getId());
        clue.setStatus(status.getStatus());
        clue.setClueType(ClueType.PRIVATE.getType());
        clue.setCreatorId(admin.getId());
        clue.setCreateTime(new Date());
        // A TMK clue carries the TMK owner and allocation time; any other status carries the
        // adviser fields instead.
        if (status == ClueStatus.TMK) {
            clue.setTmkId(owner.getId());
            clue.setTmkAllocateTime(new Date());
        } else {
            clue.setAdviserId(owner.getId());
            // Set three days and one hour back, so the followed-date assertion lands on 3 whole
            // days.
            clue.setAdviserAllocateTime(new Date(System.currentTimeMillis() - 3 * 24 * HOUR - HOUR));
        }
        studentDao.save(clue);
        return clue;
    }


    @Test
    void aTeacherListsReadsAndCommentsLearningEffectSheets() {
        StudentTeachEffect effect = new StudentTeachEffect();
        effect.setStudentId(first.getId());
        effect.setName("月考" + tag);
        effect.setTestType(TeachEffectType.STAGE.getType());
        effect.setTestTime(new Date());
        // The total is stored as 6550 and listed as 65.5, that is 6550 divided by 100.
        effect.setTotal(6550L);
        effect.setCreateTime(new Date());
        teachEffectDao.save(effect);
        StudentTeachEffectComment ask = new StudentTeachEffectComment();
        ask.setEffectId(effect.getId());
        ask.setStudentId(first.getId());
        ask.setTeacherId(teacher.getId());
        // The request starts out uncommented, so the list shows it as not yet commented until
        // teacheComment runs.
        ask.setStatus(CommentStatus.UNCOMMENT.getStatus());
        ask.setCreateTime(new Date());
        teachEffectCommentDao.save(ask);

        List<WechatTeachEffectInfo> effects = wechatTeachEffectService.getTeachEffects(teacher.getId(), new WechatTeachEffectReq(), new PageDto());
        assertEquals(1, effects.size());
        WechatTeachEffectInfo listed = effects.get(0);
        assertEquals(Lists.newArrayList(first.getName(), "阶段测试", "未点评"),
                Lists.newArrayList(listed.getStudentName(), listed.getTestTypeStr(), listed.getStatusStr()));
        assertEquals(65.5, listed.getTotal());

        // teacheComment returns the id of the comment row it filled in, the same id saved above.
        assertEquals(ask.getId(), wechatTeachEffectService.teacheComment(listed.getCommentId(), "进步明显" + tag));
        WechatTeachEffectInfo read = wechatTeachEffectService.getTeachEffectDetail(listed.getCommentId());
        assertEquals(Lists.newArrayList("进步明显" + tag, "已点评", "月考" + tag),
                Lists.newArrayList(read.getContent(), read.getStatusStr(), read.getName()));
        WechatTeachEffectReq uncommented = new WechatTeachEffectReq();
        uncommented.setStatus(CommentStatus.UNCOMMENT.getStatus());
        // Once commented, filtering by the uncommented status leaves nothing.
        assertTrue(wechatTeachEffectService.getTeachEffects(teacher.getId(), uncommented, new PageDto()).isEmpty());
        uncommented.setYear(1990);
        // Status is cleared so that only the year 1990 filters, and that year has no sheet.
        uncommented.setStatus(null);
        assertTrue(wechatTeachEffectService.getTeachEffects(teacher.getId(), uncommented, new PageDto()).isEmpty());
        assertEquals("测评不存在", assertThrows(BusinessException.class, () -> wechatTeachEffectService.teacheComment(-1L, "x")).getMessage());
    }


    @Test
    void lessonClassAndStudentCardsAreLookedUpByIds() {
        OrgClassLesson lesson = schedule(today, subTypeA, 1, 0, "10:00", "11:00").get(0);
        WechatLessonInfo card = wechatCommonService.getLessonInfosByLessonIds(Lists.newArrayList(lesson.getId())).get(0);
        assertEquals(Lists.newArrayList(courseName, teacher.getName(), room.getName()),
                Lists.newArrayList(card.getCourseName(), card.getTeacherName(), card.getRoomName()));
        // The card's start time is in epoch milliseconds, taken straight from the lesson's start
        // date.
        assertEquals(lesson.getStartTime().getTime(), card.getStartTime());
        // Ids with no class are left out.
        List<WechatClassInfo> classes = wechatCommonService.getClassInfosByClassIds(Lists.newArrayList(-1L, classId));
        assertEquals(Lists.newArrayList(classId), ids(classes, WechatClassInfo::getClassId));
        assertEquals(Lists.newArrayList(first.getId(), second.getId(), third.getId()),
                ids(wechatCommonService.getStudentByLessonIds(Lists.newArrayList(lesson.getId())), WechatStudentInfo::getId));
        // A lesson id that matches nothing gives an empty list rather than an error.
        assertTrue(wechatCommonService.getStudentByLessonIds(Lists.newArrayList(-1L)).isEmpty());
    }


    @Test
    void wechatVoiceMessagesAreFetchedAndKeptInTheFileStorage() throws Exception {
        String api = PropertiesReader.getValue("hosts", "wechat.api.url");
        Map<String, String> app = Maps.newHashMap();
        app.put("grant_type", "client_credential");
        app.put("appid", PropertiesReader.getValue("hosts", "wechat.appid"));
        app.put("secret", PropertiesReader.getValue("hosts", "wechat.secret"));
        // The access token comes from the configured API's token endpoint through a
        // client_credential grant built from the configured app id and secret.
        String token = (String) JacksonUtil.str2Obj(HttpClientUtils.doGet(api + "/token", app, "UTF-8"), Map.class).get("access_token");
        byte[] hello = ("你好" + tag).getBytes(StandardCharsets.UTF_8);
        byte[] bye = ("再见" + tag).getBytes(StandardCharsets.UTF_8);
        // Two media ids are registered with StandInServer and joined with a comma, the form
        // wechateUpload splits into one upload per id.
        String media = StandInServer.addWechatMedia(hello) + "," + StandInServer.addWechatMedia(bye);

        // One storage id comes back per media id, in the same order as the ids, so index 0 holds
        // the first voice.
        List<Long> storageIds = wechatMediaService.wechateUpload(media, token);
        assertEquals(2, storageIds.size());
        for (int i = 0; i < 2; i++) {
            Storage stored = storageDao.getById(storageIds.get(i));
            assertEquals("audio/mpeg", stored.getMimetype());
            // Each stored file is fetched back from storage and must match the bytes registered
            // for its media id.
            assertArrayEquals(i == 0 ? hello : bye, HttpClientUtils.download(StorageUtil.constructUrl(stored.getFid(), stored.getSn(), stored.getMimetype())));
        }

        // A token the API did not issue, or a media id it does not hold, stores nothing.
        assertThrows(BusinessException.class, () -> wechatMediaService.wechateUpload(media, "forged" + tag));
        // A single media id that StandInServer never registered also fails.
        assertThrows(BusinessException.class, () -> wechatMediaService.wechateUpload("nomedia" + tag, token));
    }


    private WechatStudentFeedbackDto feedback(Student student, String content) {
        WechatStudentFeedback overall = new WechatStudentFeedback();
        overall.setContent(content);
        overall.setScore(4);
        WechatStudentFeedbackDto dto = new WechatStudentFeedbackDto();
        dto.setStudentId(student.getId());
        // The feedback is dated 15:00 today, and the list rows below report it under the day's
        // midnight.
        dto.setDate(today.getTime() + 15 * HOUR);
        dto.setWechatStudentFeedback(overall);
        return dto;
    }

    @Test
    void anAssistantsDailyFeedbackIsKeptReadListedCountedAndSentToParentAndAssistant() throws Exception {
        User assistant = user("助教" + tag, -1L, role("助教" + tag, RoleType.ASSISTANT), school);
        assistant.setWeixinOpenId("wx-assistant-" + assistant.getId());
        // The assistant's open id is persisted so the assistant can be sent the feedback template.
        userDao.update(assistant, "weixinOpenId");
        first.setAssistantId(assistant.getId());
        studentDao.update(first, "assistantId");
        WechatMobile parent = new WechatMobile();
        parent.setUserId(first.getId());
        parent.setUserRole(UserRole.PARENT.getRole());
        parent.setMobile(first.getMobile());
        parent.setWeixinOpenId("wx-parent-" + first.getId());
        parent.setCreateTime(new Date());
        // Binds an open id to the first student in the parent role; the parent template is
        // addressed to it.
        wechatMobileDao.save(parent);
        // A lesson today with the test's teacher is what fills the teacher string of the feedback
        // row.
        schedule(today, subTypeA, 1, 0, "10:00", "11:00");
        StudentSigninReqDto signin = new StudentSigninReqDto();
        signin.setStudentId(first.getId());
        signin.setDate(today.getTime());
        signin.setSigninTime(today.getTime() + 9 * HOUR);
        // Sign-in at 09:00 and leave at 17:00; both times come back unchanged on the feedback row.
        signin.setLeaveTime(today.getTime() + 17 * HOUR);
        studentSigninService.saveStudentSignin(assistant.getId(), signin);
        BaseLoginUser login = login(assistant);

        WechatStudentFeedbackDto dto = feedback(first, "专注" + tag);
        WechatLearningTask task = new WechatLearningTask();
        task.setLearningTaskId(7L);
        task.setLearningSubtaskId(8L);
        task.setWechatStudentFeedback(new WechatStudentFeedback());
        task.getWechatStudentFeedback().setContent("单词全对" + tag);
        dto.setLearningTaskList(Lists.newArrayList(task));
        wechatStudentService.editFeedback(login, dto);
        // The same day again edits the day's feedback; with no learning task it notifies nobody.
        wechatStudentService.editFeedback(login, feedback(first, "更专注" + tag));

        List<WechatStudentFeedback> day = wechatStudentService.getWechatStudentFeedback(first.getId(), today.getTime() + 20 * HOUR);
        // The day holds the overall feedback as rewritten by the second edit, along with the task
        // feedback from the first.
        assertEquals(Sets.newHashSet("更专注" + tag, "单词全对" + tag), day.stream().map(WechatStudentFeedback::getContent).collect(Collectors.toSet()));
        WechatListFeedbackReq req = new WechatListFeedbackReq();
        req.setStudentId(first.getId());
        req.setStartTime(today.getTime() - 24 * HOUR);
        // The window runs from yesterday's midnight to today's; the feedback, kept under today's
        // midnight, falls inside it.
        req.setEndTime(today.getTime());
        List<WechatStudentFeedback> overall = wechatStudentService.getWechatStudentFeedbackByParams(req, new PageDto());
        assertEquals(1, overall.size());
        assertEquals(assistant.getId(), overall.get(0).getUserId());
        List<WechatListFeedbackRespDto> rows = wechatStudentService.listFeedbackRespDto(req, new PageDto());
        assertEquals(1, rows.size());
        assertEquals(Lists.newArrayList(today.getTime(), assistant.getName(), teacher.getName(), today.getTime() + 9 * HOUR, today.getTime() + 17 * HOUR),
                Lists.newArrayList(rows.get(0).getFeedbackDate(), rows.get(0).getAssistantName(), rows.get(0).getTeacherStr(), rows.get(0).getSigninTime(), rows.get(0).getLeaveTime()));
        // One overall feedback exists for the first student and none for the second.
        assertEquals(1, wechatStudentService.getFeedbackCount(first.getId()));
        assertEquals(0, wechatStudentService.getFeedbackCount(second.getId()));

        for (String openId : Lists.newArrayList(parent.getWeixinOpenId(), assistant.getWeixinOpenId())) {
            List<Map<String, Object>> sent = StandInServer.sentWechatTemplates(openId);
            assertEquals(1, sent.size(), openId);
            // Each recipient received a single template, and it carries the text of the first
            // save, because the second edit, with no learning task, sent nothing.
            assertEquals("专注" + tag, value(sent.get(0), "keyword3"));
        }
        // The parent's greeting starts with the student's name.
        assertTrue(value(StandInServer.sentWechatTemplates(parent.getWeixinOpenId()).get(0), "first").startsWith(first.getName() + "家长"));
        // Task feedback without an overall one is kept and told.
        dto.setWechatStudentFeedback(null);
        task.getWechatStudentFeedback().setContent("又全对" + tag);
        wechatStudentService.editFeedback(login, dto);
        assertTrue(wechatStudentService.getWechatStudentFeedback(first.getId(), today.getTime()).stream().anyMatch(f -> ("又全对" + tag).equals(f.getContent())));
        assertEquals(2, StandInServer.sentWechatTemplates(parent.getWeixinOpenId()).size());
        assertEquals("学员不存在", assertThrows(BusinessException.class, () -> wechatStudentService.getWechatStudentFeedback(-1L, today.getTime())).getMessage());
    }


    @Test
    void lessonRemindersReachEachTeacherAndStudentOnceForEveryLessonOfTheWindow() {
        // More lessons than one page of the query holds.
        courseId = course("长课" + tag, CourseType.ONEvN, "21", "1");
        classId = clazz("长班" + tag, 10);
        Student student = null;
        for (String name : Lists.newArrayList("丁", "戊", "己")) {
            student = student(name + tag, school);
            enrol(student, 21, 1);
            // All three students join, but only the last one gets an open id below; its templates
            // are the ones checked.
            classService.joinConfirm(joinReq(classId, student, detailIds(classId)));
        }
        student.setWeixinOpenId("wx-student-" + student.getId());
        studentDao.update(student, "weixinOpenId");
        classService.applySchdule(classId);
        Date start = pastDay();
        // 21 lessons one day apart, each 09:00 to 10:00, starting on the far-past day.
        List<OrgClassLesson> lessons = schedule(start, subTypeA, 21, 1, "09:00", "10:00");
        assertEquals(21, lessons.size());
        // The end lies 21 days after the start, so the window holds every lesson of the schedule.
        Date end = DateUtils.addDays(start, 21);

        wechatLessonService.sendTeacherLessonSchedule(start, end);
        wechatLessonService.sendStudentLessonSchedule(start, end);

        List<Map<String, Object>> toTeacher = StandInServer.sentWechatTemplates(teacher.getWeixinOpenId());
        List<Map<String, Object>> toStudent = StandInServer.sentWechatTemplates(student.getWeixinOpenId());
        assertEquals(21, toTeacher.size());
        assertEquals(21, toStudent.size());
        // Distinct keyword values across the 21 messages show that no lesson was reported twice.
        assertEquals(21, toTeacher.stream().map(m -> value(m, "keyword2")).distinct().count());
        assertEquals(21, toStudent.stream().map(m -> value(m, "keyword1")).distinct().count());
        Map<String, Object> firstLesson = toStudent.stream()
                .filter(m -> value(m, "keyword2").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(start))).findFirst().get();
        assertEquals(student.getName() + "同学，您明天的课程安排如下:", value(firstLesson, "first"));
        assertEquals("【" + school.getName() + "】-【" + room.getName() + "】", value(firstLesson, "keyword3"));
        // The template id sits at the top level of the message, beside the data map.
        assertEquals("tpl-lesson-schedule", firstLesson.get("template_id"));
    }
}
