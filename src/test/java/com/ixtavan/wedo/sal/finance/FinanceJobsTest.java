/*
 * Drives enrolment, payment, editing, discarding, refunds and unconsumed-lesson reports through
 * EnrollRecordService and EnrollStudentLessonService, then checks the rows they leave through the
 * DAOs and the message service. Every test builds on coursesStaffAndAStudent, which adds a 1v1
 * course next to the base's 1vN course, creates three staff members and creates a pupil with
 * STUDENT status. enrol posts an EnrollRecordAddDto assembled from line results and reads back the
 * newest record of that pupil. Money goes in as yuan but is stored and asserted in hundredths, so
 * 540 yuan reads back as 54000. Per-lesson prices split a line's amount evenly over its lessons,
 * with the remainder added to the first lesson.
 */
package com.ixtavan.wedo.sal.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ApplyType;
import com.ixtavan.wedo.common.enums.AuditStatus;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ClassStudentRecordType;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.EnrollStatus;
import com.ixtavan.wedo.common.enums.EnrollType;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.PayType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassStudentRecordDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDetailDao;
import com.ixtavan.wedo.dal.edu.po.Class;
import com.ixtavan.wedo.dal.edu.po.ClassStudentRecord;
import com.ixtavan.wedo.dal.edu.po.CourseDetail;
import com.ixtavan.wedo.dal.finance.dao.EnrollRefundRecordDao;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollCourseDetail;
import com.ixtavan.wedo.dal.finance.po.EnrollRecord;
import com.ixtavan.wedo.dal.finance.po.EnrollRefundRecord;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.message.dao.AuditRecordDao;
import com.ixtavan.wedo.dal.message.po.AuditRecord;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgLessonConflictDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.finance.dto.EnrollCourseAddDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordAddDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordDetailDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordListDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRefundDetailDto;
import com.ixtavan.wedo.sal.finance.dto.LessonStudentDetailReport;
import com.ixtavan.wedo.sal.finance.dto.LessonStudentStatReport;
import com.ixtavan.wedo.sal.finance.dto.RefundListResp;
import com.ixtavan.wedo.sal.finance.dto.RefundReq;
import com.ixtavan.wedo.sal.finance.dto.SearchEnrollRecordReq;
import com.ixtavan.wedo.sal.finance.dto.StudentCourseLessonDto;
import com.ixtavan.wedo.sal.finance.dto.StudentCourseListDto;
import com.ixtavan.wedo.sal.finance.service.EnrollRecordService;
import com.ixtavan.wedo.sal.finance.service.EnrollStudentLessonService;
import com.ixtavan.wedo.sal.message.service.MessageQueryService;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.StandInServer;

/**
 * Enrolment and finance through the start's context, as a head of school: the base's 1vN course (two
 * lessons of A, one of B) and a 1v1 course, both made through the course and class services, a student with an adviser, and
 * a finance and an academic member of staff, who are told of each paid enrolment. Amounts are in yuan.
 */
class FinanceJobsTest extends JobsTestBase {

    @Autowired private EnrollRecordService enrollRecordService;
    @Autowired private EnrollStudentLessonService enrollStudentLessonService;
    @Autowired private MessageQueryService messageQueryService;
    @Autowired private CourseDetailDao courseDetailDao;
    @Autowired private ClassDao classDao;
    @Autowired private ClassStudentRecordDao classStudentRecordDao;
    @Autowired private EnrollRefundRecordDao enrollRefundRecordDao;
    @Autowired private AuditRecordDao auditRecordDao;
    @Autowired private OrgClassLessonDao orgClassLessonDao;
    @Autowired private OrgTeacherLessonDao orgTeacherLessonDao;
    @Autowired private OrgLessonConflictDao orgLessonConflictDao;

    /**
     * The 1v1 course, made before each test with the prices 200 and 150; two lessons at 200 and
     * one at 150 give the 550 used in oneToOneLine.
     */
    private Long oneToOneId;
    /**
     * Staff of the school. The adviser is given every pupil this test makes, and all three staff
     * members are expected to receive an enrolment notice.
     */
    private User adviser;
    private User finance;
    private User academic;
    private Student student;

    @BeforeEach
    void coursesStaffAndAStudent() throws Exception {
        logInWithACourse();
        oneToOneId = course("一对一" + tag, CourseType.ONEvOne, "200", "150");
        adviser = user("顾问" + tag, -1L, role("顾问" + tag, RoleType.ADVISER), school);
        finance = user("财务" + tag, -1L, role("财务" + tag, RoleType.FINANCE), school);
        academic = user("教务" + tag, -1L, role("教务" + tag, RoleType.SENATE), school);
        student = pupil("学员" + tag, ClueStatus.STUDENT);
    }

    /** A student or clue of the school, come of its own accord, with the adviser. */
    private Student pupil(String name, ClueStatus status) {
        Student pupil = student(name, mobile(), school, adviser);
        // The status and channel type are set after the student row exists, so the update names
        // only these two columns.
        pupil.setStatus(status.getStatus());
        pupil.setChannelType(ChannelType.ZDDX.getType());
        studentDao.update(pupil, "status", "channelType");
        return pupil;
    }

    /** A line of the enrolment: the course with a and b lessons of its sub-types A and B, for needPay. */
    private EnrollCourseAddDto line(Long course, CourseType type, int a, int b, double coursePrice, double needPay) {
        EnrollCourseAddDto line = new EnrollCourseAddDto();
        line.setCourseId(course);
        line.setCourseName(courseService.getCourseDetail(course).getName());
        line.setCourseType(type.getType());
        line.setSubjectId(subjectId);
        line.setCoursePrice(coursePrice);
        // The discount is whatever separates the course price from what is owed; for oneToOneLine
        // that is 550 − 500 = 50.
        line.setDiscountMoney(coursePrice - needPay);
        line.setNeedPay(needPay);
        List<EnrollCourseDetail> details = Lists.newArrayList();
        // Every detail row of the course is copied. Rows of sub-type A get a lessons and every
        // other row gets b, so both lines here ask for 2 + 1 = 3 lessons.
        for (CourseDetail row : courseDetailDao.queryCourseDetailByCourseId(course)) {
            EnrollCourseDetail detail = new EnrollCourseDetail();
            detail.setId(row.getId());
            detail.setSubTypeId(row.getSubTypeId());
            detail.setSubTypeName(row.getSubTypeName());
            detail.setAmount(row.getSubTypeId().equals(subTypeA) ? a : b);
            details.add(detail);
        }
        line.setDetails(details);
        return line;
    }

    /** The base's 1vN course at 40: two lessons of A and one of B. */
    private EnrollCourseAddDto groupLine() {
        return line(courseId, CourseType.ONEvN, 2, 1, 40, 40);
    }

    /** The 1v1 course, two lessons of A at 200 and one of B at 150, less 50. */
    private EnrollCourseAddDto oneToOneLine() {
        return line(oneToOneId, CourseType.ONEvOne, 2, 1, 550, 500);
    }

    /** Enrols the pupil through the service, paying realPrice of what the lines owe; the record. */
    private EnrollRecord enrol(Student pupil, PayType payType, Double realPrice, EnrollCourseAddDto... lines) throws Exception {
        EnrollRecordAddDto req = new EnrollRecordAddDto();
        req.setStudentId(pupil.getId());
        req.setPayType(payType.getType());
        // The record owes the sum of its lines, for example 40 + 500 = 540 for groupLine with
        // oneToOneLine. A null realPrice pays exactly that; a smaller amount, as in the deposit
        // tests, leaves a balance.
        req.setNeedPay(Lists.newArrayList(lines).stream().mapToDouble(EnrollCourseAddDto::getNeedPay).sum());
        req.setRealPrice(realPrice == null ? req.getNeedPay() : realPrice);
        req.setRemark("备注" + tag);
        req.setCourses(Lists.newArrayList(lines));
        enrollRecordService.saveOrUpdate(req);
        // The newest record: their update times may fall in the same second.
        return enrollRecordDao.searchEnrollRecordByStudentIds(Sets.newHashSet(pupil.getId())).stream()
                .max(Comparator.comparing(EnrollRecord::getId)).get();
    }

    private List<EnrollStudentLesson> lessonsOf(EnrollRecord record, Long course) {
        // Lessons of one course within one enrolment. Tests index into this list, so its order is
        // what the per-lesson price assertions check.
        return enrollStudentLessonDao.getEnrollCourseLessons(record.getId(), course);
    }

    /**
     * Contents of every message the user has received, used to count and read enrolment notices.
     */
    private List<String> notices(User receiver) {
        return messageQueryService.queryReceiveMessage(receiver.getId(), null).stream()
                .map(m -> m.getMessageInfo().getContent()).collect(Collectors.toList());
    }

    /** One lesson of the sub-type in the class, a month ahead, with a teacher and a room of this test's. */
    private OrgClassLesson schedule(Long classId, Long course, Long subTypeId) {
        String name = "老师" + tag();
        User teacher = user(name, -1L, role(name, RoleType.TEACHER), school);
        // Today cut to midnight, plus 30 days, so the lesson lies in the future whatever time of
        // day the test runs.
        Date day = DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.DATE), 30);
        addLessons(day, lessonReq(classId, course, subTypeId, teacher, room("教室" + tag()), 1, 0, "09:00", "10:00"));
        // Takes the first lesson the class has for this course and sub-type; in these tests that
        // is the lesson just added.
        return orgClassLessonDao.queryLessons(classId, course, subTypeId).get(0);
    }

    @Test
    void fullPayEnrolsInCoursesWithLessonsAOneToOneClassAndNotices() throws Exception {
        // Finance gets a WeChat open id before enrolling, so its notice is also sent as a WeChat
        // template, which is counted on StandInServer below.
        finance.setWeixinOpenId("openid-finance-" + tag);
        userDao.update(finance, "weixinOpenId");
        EnrollRecord record = enrol(student, PayType.ALL, null, groupLine(), oneToOneLine());
        assertEquals(PayType.ALL.getType(), record.getPayType());
        // The student already has STUDENT status, so the enrolment counts as a renewal; the clue
        // test below gets NEW instead.
        assertEquals(EnrollType.RENEW.getType(), record.getEnrollType());
        // 40 + 500 = 540 yuan, stored as 54000 hundredths.
        assertEquals(54000L, record.getRealPrice());
        assertEquals(school.getId(), record.getSchoolId());
        assertNotNull(record.getEnrollTime());
        // courseIds lists both ids in ascending numeric order, with a comma before, between and
        // after them, such as ",12,15,".
        assertEquals(Sets.newHashSet(courseId, oneToOneId).stream().sorted().map(String::valueOf)
                .collect(Collectors.joining(",", ",", ",")), record.getCourseIds());

        // The 1vN lessons wait for a class; 40 is spread over three, the remainder on the first.
        List<EnrollStudentLesson> group = lessonsOf(record, courseId);
        // 4000 hundredths over three lessons is 1333 each with 1 left over, which goes to the
        // first lesson: 1334, 1333, 1333.
        assertEquals(Lists.newArrayList(1334L, 1333L, 1333L), group.stream().map(EnrollStudentLesson::getConsumPrice).collect(Collectors.toList()));
        assertTrue(group.stream().allMatch(l -> l.getJoinType() == JoinLessonType.UN_JOIN.getStatus()
                && l.getStatus() == StudentLessonStatus.UN_LOCK.getStatus() && l.getClassId() == null));

        // The 1v1 course gets a class of its own, named after the student, which holds its lessons.
        List<EnrollStudentLesson> oneToOne = lessonsOf(record, oneToOneId);
        assertEquals(3, oneToOne.size());
        // The class is read from the first 1v1 lesson; it carries the student's name and the 1v1
        // class type.
        Class clazz = classDao.getById(oneToOne.get(0).getClassId());
        assertEquals(student.getName(), clazz.getName());
        assertEquals(CourseType.ONEvOne.getType(), clazz.getClassType());
        // The code is eight digits, then the course-type text, then four digits; the assertion
        // message prints the code if it fails.
        assertTrue(clazz.getCode().matches("\\d{8}一对一\\d{4}"), clazz.getCode());
        // Unlike the group lessons, the 1v1 lessons are locked, joined normally and tied to a
        // class course detail row.
        assertTrue(oneToOne.stream().allMatch(l -> l.getStatus() == StudentLessonStatus.LOCK.getStatus()
                && l.getJoinType() == JoinLessonType.NORMAL.getStatus() && l.getClassCourseDetailId() > 0));
        // 50000 hundredths over three lessons is 16666 each with 2 left over, which go to the
        // first lesson: 16668, 16666, 16666.
        assertEquals(Lists.newArrayList(16668L, 16666L, 16666L), oneToOne.stream().map(EnrollStudentLesson::getConsumPrice).collect(Collectors.toList()));
        // The enrolment course is locked to that class, and the student's first class record for
        // it is a JOIN_CLASS into the same class.
        EnrollCourse locked = enrollCourseDao.getEnrollCourse(record.getId(), oneToOneId);
        assertEquals(BizConf.TRUE.intValue(), locked.getIsLock());
        assertEquals(clazz.getId(), locked.getLockClassId());
        List<ClassStudentRecord> joins = classStudentRecordDao.getStudentClassRecord(student.getId(), locked.getId(), null);
        assertEquals(ClassStudentRecordType.JOIN_CLASS.getType(), joins.get(0).getType());
        assertEquals(clazz.getId(), joins.get(0).getClassId());

        // The adviser, finance and the academic office are told; finance on WeChat too.
        for (User receiver : Lists.newArrayList(adviser, finance, academic)) {
            List<String> notices = notices(receiver);
            assertEquals(1, notices.size(), receiver.getName());
            // Each notice starts with the student's name and mobile, then the renewal wording,
            // then the first course's name.
            assertTrue(notices.get(0).startsWith(student.getName() + "," + student.getMobile() + ",续报课程：{课程" + courseName), notices.get(0));
        }
        // The 1v1 part of finance's notice gives the 550 original price, no coupon with a direct
        // cut of 50, and the 500 received.
        assertTrue(notices(finance).get(0).contains("{课程一对一" + tag + "，原价：￥550.00；优惠：不使用优惠，直减￥50.00，实收：￥500.00}"));
        assertEquals(1, StandInServer.sentWechatTemplates(finance.getWeixinOpenId()).size());

        // The contract date is set afterwards.
        Date contract = DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.SECOND), -3);
        // The contract time is three days back and cut to whole seconds, so the equality check
        // against the read-back enrolment time does not hinge on milliseconds.
        enrollRecordService.modifyEnrollRecordTime(record.getId(), contract.getTime());
        assertEquals(contract, enrollRecordDao.getById(record.getId()).getEnrollTime());

        // The next 1v1 class an enrolment makes takes the next number.
        EnrollRecord next = enrol(pupil("次" + tag, ClueStatus.STUDENT), PayType.ALL, null, oneToOneLine());
        String code = classDao.getById(lessonsOf(next, oneToOneId).get(0).getClassId()).getCode();
        assertTrue(code.compareTo(clazz.getCode()) > 0, code + " after " + clazz.getCode());
    }

    @Test
    void aClueThatPaysInFullBecomesAStudent() throws Exception {
        // A clue paying in full gets a NEW enrolment and turns into a STUDENT with a transform
        // time. The adviser's notice uses the payment wording instead of the renewal wording.
        Student clue = pupil("线索" + tag, ClueStatus.CLUE);
        EnrollRecord record = enrol(clue, PayType.ALL, null, groupLine());
        assertEquals(EnrollType.NEW.getType(), record.getEnrollType());
        Student now = studentDao.getById(clue.getId());
        assertEquals(ClueStatus.STUDENT.getStatus(), now.getStatus());
        assertNotNull(now.getTransformTime());
        assertTrue(notices(adviser).get(0).contains(",交费课程："), notices(adviser).get(0));
    }

    @Test
    void anEditRepricesTheLessonsButKeepsPayTypeAndLessonCount() throws Exception {
        EnrollRecord record = enrol(student, PayType.ALL, null, groupLine());
        // Reusing the enrolment course's id makes the edit change that line instead of adding one.
        // The line is lowered from 40 to 30, with a discount of 10.
        EnrollCourseAddDto line = groupLine();
        line.setId(enrollCourseDao.getEnrollCourse(record.getId(), courseId).getId());
        line.setNeedPay(30.0);
        line.setDiscountMoney(10.0);
        EnrollRecordAddDto edit = new EnrollRecordAddDto();
        edit.setId(record.getId());
        edit.setStudentId(student.getId());
        edit.setPayType(PayType.ALL.getType());
        edit.setRealPrice(30.0);
        edit.setCourses(Lists.newArrayList(line));
        enrollRecordService.saveOrUpdate(edit);
        // 30 yuan is 3000 hundredths, which splits evenly over three lessons: 1000 each.
        assertEquals(3000L, enrollRecordDao.getById(record.getId()).getRealPrice());
        assertEquals(Lists.newArrayList(1000L, 1000L, 1000L), lessonsOf(record, courseId).stream()
                .map(EnrollStudentLesson::getConsumPrice).collect(Collectors.toList()));

        // Switching the pay type to FINAL_PAY is refused. Setting the first detail row to 5
        // lessons is also refused, and the lesson count stays at 3.
        edit.setPayType(PayType.FINAL_PAY.getType());
        assertThrows(BusinessException.class, () -> enrollRecordService.saveOrUpdate(edit));
        edit.setPayType(PayType.ALL.getType());
        line.getDetails().get(0).setAmount(5);
        assertThrows(BusinessException.class, () -> enrollRecordService.saveOrUpdate(edit));
        assertEquals(3, lessonsOf(record, courseId).size());

        // 40 less 10: with one lesson consumed, the others share what is left of each price.
        EnrollRecord discounted = enrol(student, PayType.ALL, null, line(courseId, CourseType.ONEvN, 2, 1, 40, 30));
        // The first lesson is marked consumed straight through the DAO, and the same 40-less-10
        // line is then saved again as an edit.
        EnrollStudentLesson consumed = lessonsOf(discounted, courseId).get(0);
        consumed.setStatus(StudentLessonStatus.CONSUM.getStatus());
        enrollStudentLessonDao.update(consumed, "status");
        EnrollCourseAddDto again = line(courseId, CourseType.ONEvN, 2, 1, 40, 30);
        again.setId(enrollCourseDao.getEnrollCourse(discounted.getId(), courseId).getId());
        edit.setId(discounted.getId());
        edit.setCourses(Lists.newArrayList(again));
        enrollRecordService.saveOrUpdate(edit);
        // The original prices after the edit are the 40 course price spread as 4000 / 3, that is
        // 1334, 1333, 1333, and not the 30 paid.
        assertEquals(Lists.newArrayList(1334L, 1333L, 1333L), lessonsOf(discounted, courseId).stream()
                .map(EnrollStudentLesson::getOriginConsumPrice).collect(Collectors.toList()));
    }

    @Test
    void aDepositIsMadeUpByTheExactBalance() throws Exception {
        Student clue = pupil("定金" + tag, ClueStatus.CLUE);
        // A deposit of 10 against the 40 owed sets no enrolment time and creates no lessons, and
        // the clue stays a clue.
        EnrollRecord record = enrol(clue, PayType.FINAL_PAY, 10.0, groupLine());
        assertNull(record.getEnrollTime());
        assertTrue(lessonsOf(record, courseId).isEmpty());
        assertEquals(ClueStatus.CLUE.getStatus(), studentDao.getById(clue.getId()).getStatus());

        // 10 + 20 is not the 40 owed: refused, and nothing changes.
        assertThrows(BusinessException.class, () -> enrollRecordService.finalPay(record.getId(), 20.0));
        // After the refused final payment, only the 10 already paid remains, stored as 1000
        // hundredths.
        assertEquals(1000L, enrollRecordDao.getById(record.getId()).getRealPrice());

        // 10 + 30 = 40 settles the balance. The record turns to full pay at 4000 and gets an
        // enrolment time and its three lessons, and the clue becomes a student.
        enrollRecordService.finalPay(record.getId(), 30.0);
        EnrollRecord paid = enrollRecordDao.getById(record.getId());
        assertEquals(PayType.ALL.getType(), paid.getPayType());
        assertEquals(4000L, paid.getRealPrice());
        assertNotNull(paid.getEnrollTime());
        assertEquals(3, lessonsOf(record, courseId).size());
        assertEquals(ClueStatus.STUDENT.getStatus(), studentDao.getById(clue.getId()).getStatus());
        // Paid in full, there is no balance left to pay.
        assertThrows(BusinessException.class, () -> enrollRecordService.finalPay(record.getId(), 0.0));
    }

    @Test
    void aDiscardedEnrolmentLeavesItsClassesAndTheirScheduledLessons() throws Exception {
        EnrollRecord record = enrol(student, PayType.ALL, null, groupLine(), oneToOneLine());
        List<EnrollStudentLesson> oneToOne = lessonsOf(record, oneToOneId);
        Long oneToOneClass = oneToOne.get(0).getClassId();
        // The 1v1 class made by the enrolment gets a scheduled lesson of sub-type A, which the
        // discard is expected to remove.
        OrgClassLesson lesson = schedule(oneToOneClass, oneToOneId, subTypeA);
        // The 1vN lessons join a class with two other students, whose scheduled lesson must stay.
        Long groupClass = clazz("班" + tag, 10);
        classService.joinConfirm(joinReq(groupClass, student, detailIds(groupClass)));
        joined(groupClass, "同学" + tag);
        joined(groupClass, "同窗" + tag);
        // The schedule is applied after all three students have joined and before the shared
        // lesson of sub-type B is added.
        classService.applySchdule(groupClass);
        OrgClassLesson shared = schedule(groupClass, courseId, subTypeB);

        // Discarding marks the record INVALID and leaves no unconsumed lessons. It also unlocks
        // the 1v1 line, with lock class 0, and the student's last class move is a QUIT_CLASS.
        enrollRecordService.discard(record.getId());
        assertEquals(EnrollStatus.INVALID.getStatus(), enrollRecordDao.getById(record.getId()).getStatus());
        assertTrue(enrollStudentLessonDao.getEnrollUnconsumLessons(record.getId()).isEmpty());
        EnrollCourse unlocked = enrollCourseDao.getEnrollCourse(record.getId(), oneToOneId);
        assertEquals(BizConf.FALSE.intValue(), unlocked.getIsLock());
        assertEquals(0L, unlocked.getLockClassId());
        List<ClassStudentRecord> moves = classStudentRecordDao.getStudentClassRecord(student.getId(), unlocked.getId(), null);
        assertEquals(ClassStudentRecordType.QUIT_CLASS.getType(), moves.get(moves.size() - 1).getType());
        // The 1v1 class's lesson goes with its teacher and occupancy rows; the shared one stays.
        assertNull(orgClassLessonDao.getById(lesson.getId()));
        assertTrue(orgTeacherLessonDao.getByLessonId(lesson.getId()).isEmpty());
        assertTrue(orgLessonConflictDao.queryConflictByLessonId(lesson.getId(), null).isEmpty());
        // The 1v1 class course detail row no longer points at a lesson; its lesson id reads 0.
        assertEquals(0L, classCourseDetailDao.getById(oneToOne.get(0).getClassCourseDetailId()).getLessonId());
        assertNotNull(orgClassLessonDao.getById(shared.getId()));
        // The group class keeps its other two students.
        assertEquals(2, enrollStudentLessonDao.getStudentCountByClassId(groupClass, null));

        // A discarded enrolment is not edited.
        EnrollRecordAddDto edit = new EnrollRecordAddDto();
        edit.setId(record.getId());
        edit.setPayType(PayType.ALL.getType());
        edit.setStudentId(student.getId());
        // The edit carries no course lines and is refused with a BusinessException.
        assertThrows(BusinessException.class, () -> enrollRecordService.saveOrUpdate(edit));
    }

    @Test
    void anEnrolmentWithAConsumedLessonIsNotDiscarded() throws Exception {
        EnrollRecord record = enrol(student, PayType.ALL, null, oneToOneLine());
        EnrollStudentLesson consumed = lessonsOf(record, oneToOneId).get(0);
        consumed.setStatus(StudentLessonStatus.CONSUM.getStatus());
        enrollStudentLessonDao.update(consumed, "status");
        // With one lesson consumed, the discard is refused, the message contains 【1】, and the
        // record stays NORMAL.
        BusinessException refused = assertThrows(BusinessException.class, () -> enrollRecordService.discard(record.getId()));
        assertTrue(refused.getMessage().contains("【1】"), refused.getMessage());
        assertEquals(EnrollStatus.NORMAL.getStatus(), enrollRecordDao.getById(record.getId()).getStatus());
    }

    @Test
    void enrolmentsAreSearchedAllMineAndByStudentAndShownInDetail() throws Exception {
        EnrollRecord record = enrol(student, PayType.ALL, null, groupLine(), oneToOneLine());
        Student other = pupil("另一" + tag, ClueStatus.STUDENT);
        // A second pupil's deposit of 10 on the group course gives the searches a FINAL_PAY record
        // to tell apart from the full payment.
        EnrollRecord deposit = enrol(other, PayType.FINAL_PAY, 10.0, groupLine());

        SearchEnrollRecordReq unsold = new SearchEnrollRecordReq();
        unsold.setCourseId(course("无人报" + tag, CourseType.ONEvOne, "200", "150"));
        // A course nobody enrolled in, or an unknown student, finds nothing.
        assertTrue(enrollRecordService.searchEnrollRecord(unsold, null).isEmpty());
        assertTrue(enrollRecordService.searchStudentEnrollRecord(unsold, null).isEmpty());
        SearchEnrollRecordReq byCourse = new SearchEnrollRecordReq();
        byCourse.setCourseId(courseId);
        // Searching by the group course returns both records in id order, with the full-pay record
        // first. Its row shows 540 yuan and only the group course's name as content.
        List<EnrollRecordListDto> all = enrollRecordService.searchEnrollRecord(byCourse, new PageDto());
        assertEquals(Lists.newArrayList(record.getId(), deposit.getId()), all.stream().map(EnrollRecordListDto::getId).collect(Collectors.toList()));
        EnrollRecordListDto row = all.get(0);
        assertEquals(student.getName(), row.getStudentName());
        assertEquals(adviser.getName(), row.getAdviser());
        assertEquals(school.getName(), row.getSchoolName());
        assertEquals(ChannelType.ZDDX.getLabel(), row.getChannelTypeStr());
        assertEquals(540.0, row.getRealPrice());
        assertEquals(courseName, row.getContent());
        // Narrowing to the other pupil's mobile and FINAL_PAY leaves only the deposit; a query
        // that matches nobody leaves nothing.
        byCourse.setQuery(other.getMobile());
        byCourse.setPayType(PayType.FINAL_PAY.getType());
        assertEquals(Lists.newArrayList(deposit.getId()), enrollRecordService.searchEnrollRecord(byCourse, null).stream()
                .map(EnrollRecordListDto::getId).collect(Collectors.toList()));
        byCourse.setQuery("无此人" + tag);
        assertTrue(enrollRecordService.searchEnrollRecord(byCourse, null).isEmpty());

        // Mine: the adviser's students; another member of staff has none.
        SearchEnrollRecordReq byName = new SearchEnrollRecordReq();
        byName.setQuery(tag);
        // searchMyEnrollRecord goes by the logged-in user. The adviser sees the records of both
        // tagged pupils but none for the unsold course, and finance sees none at all.
        login(adviser);
        assertEquals(2, enrollRecordService.searchMyEnrollRecord(byName, null).size());
        unsold.setQuery(tag);
        assertTrue(enrollRecordService.searchMyEnrollRecord(unsold, null).isEmpty());
        login(finance);
        assertTrue(enrollRecordService.searchMyEnrollRecord(byName, null).isEmpty());

        SearchEnrollRecordReq ofStudent = new SearchEnrollRecordReq();
        ofStudent.setStudentIds(Lists.newArrayList(other.getId()));
        // Searched by student id, the deposit record shows its 40 original price and the FINAL_PAY
        // label; the id -1 finds none.
        List<EnrollRecordListDto> his = enrollRecordService.searchStudentEnrollRecord(ofStudent, null);
        assertEquals(1, his.size());
        assertEquals(40.0, his.get(0).getOriginPrice());
        assertEquals(PayType.FINAL_PAY.getLabel(), his.get(0).getPayTypeStr());
        ofStudent.setStudentIds(Lists.newArrayList(-1L));
        assertTrue(enrollRecordService.searchStudentEnrollRecord(ofStudent, null).isEmpty());

        // The detail holds both lines, with need-pays of 40 and 500. The 1v1 line's detail amounts
        // add up to its 2 + 1 lessons, and an unknown id gives null.
        EnrollRecordDetailDto detail = enrollRecordService.getDetail(record.getId());
        assertEquals(student.getName(), detail.getStudentName());
        assertEquals(school.getName(), detail.getSchoolName());
        assertEquals(2, detail.getCourses().size());
        assertEquals(Sets.newHashSet(40.0, 500.0), detail.getCourses().stream().map(c -> c.getNeedPay()).collect(Collectors.toSet()));
        assertEquals(3, detail.getCourses().stream().filter(c -> c.getCourseId().equals(oneToOneId)).findFirst().get()
                .getDetails().stream().mapToInt(EnrollCourseDetail::getAmount).sum());
        assertNull(enrollRecordService.getDetail(-1L));
    }

    @Test
    void aStudentsCoursesShowTheirClassAndLessonProgress() throws Exception {
        EnrollRecord record = enrol(student, PayType.ALL, null, groupLine(), oneToOneLine());
        Long oneToOneClass = lessonsOf(record, oneToOneId).get(0).getClassId();
        // The 1v1 class gets a scheduled lesson of sub-type A, and the third 1v1 lesson is then
        // marked consumed.
        OrgClassLesson lesson = schedule(oneToOneClass, oneToOneId, subTypeA);
        EnrollStudentLesson consumed = lessonsOf(record, oneToOneId).get(2);
        consumed.setStatus(StudentLessonStatus.CONSUM.getStatus());
        enrollStudentLessonDao.update(consumed, "status");

        // The 1v1 course shows its class, named after the student, with 3 lessons of which 1 is
        // consumed. The group course shows 未进班 as its class name while it has no class.
        List<StudentCourseListDto> courses = enrollRecordService.getStudentCourseList(student.getId(), new PageDto());
        assertEquals(2, courses.size());
        StudentCourseListDto oneToOne = courses.stream().filter(c -> c.getId().equals(oneToOneId)).findFirst().get();
        assertEquals(oneToOneClass, oneToOne.getClassId());
        assertEquals(student.getName(), oneToOne.getClassName());
        assertEquals(3, oneToOne.getTotalLessons());
        assertEquals(1, oneToOne.getConsumLessons());
        assertEquals(2, oneToOne.getUnConsumLessons());
        assertEquals("未进班", courses.stream().filter(c -> c.getId().equals(courseId)).findFirst().get().getClassName());
        // Once in a class of the 1vN course, that course shows the class.
        Long groupClass = clazz("班" + tag, 10);
        // After the student joins a class of the group course, that course shows the class name,
        // with all 3 lessons still unconsumed.
        classService.joinConfirm(joinReq(groupClass, student, detailIds(groupClass)));
        StudentCourseListDto group = enrollRecordService.getStudentCourseList(student.getId(), null).stream()
                .filter(c -> c.getId().equals(courseId)).findFirst().get();
        assertEquals("班" + tag, group.getClassName());
        assertEquals(3, group.getUnConsumLessons());

        // The 1v1 lessons come back in order: the first carries the scheduled start time, the
        // second has none, and the third shows the consumed label.
        List<StudentCourseLessonDto> lessons = enrollRecordService.getStudentCourseDetail(record.getId(), oneToOneId);
        assertEquals(3, lessons.size());
        assertEquals(lesson.getStartTime().getTime(), lessons.get(0).getStartTime());
        assertNull(lessons.get(1).getStartTime());
        assertEquals(StudentLessonStatus.CONSUM.getLabel(), lessons.get(2).getStatusStr());
    }

    @Test
    void aRefundIsAppliedForViewedAndSearchedWhileItAwaitsAudit() throws Exception {
        EnrollRecord record = enrol(student, PayType.ALL, null, oneToOneLine());
        // The first 1v1 lesson is consumed before a refund of 300 is applied for on the 1v1
        // course.
        EnrollStudentLesson consumed = lessonsOf(record, oneToOneId).get(0);
        consumed.setStatus(StudentLessonStatus.CONSUM.getStatus());
        enrollStudentLessonDao.update(consumed, "status");
        RefundReq req = new RefundReq();
        req.setEnrollId(record.getId());
        req.setCourseId(oneToOneId);
        req.setRefundMoney(300.0);
        req.setRemark("搬家" + tag);
        enrollRecordService.refundApply(req);

        // What may be refunded: the 500 paid less the 550/3 (183.34 on the first lesson) consumed.
        EnrollRefundDetailDto view = enrollRecordService.getRefundDetail(record.getId(), oneToOneId);
        // The refundable amount is 500 − 183.34 = 316.66. Here 183.34 is the first lesson's share
        // of 55000 / 3 hundredths, that is 18333 plus the remainder of 1.
        assertEquals(316.66, view.getRefundMoney());
        assertEquals(student.getMobile(), view.getStudentInfo().getMobile());
        assertEquals(school.getName(), view.getStudentInfo().getSchoolName());
        // The course price is 350, the 200 and 150 the course was made with, and real pay is the
        // 500 received. Of the consumption rows, one shows 1 consumed lesson and another shows 0.
        assertEquals(350.0, view.getCourseInfo().getPrice());
        assertEquals(500.0, view.getPayInfo().getRealPay());
        assertEquals(Sets.newHashSet(1, 0), view.getConsumInfos().stream().map(c -> c.getConsumLesson()).collect(Collectors.toSet()));

        SearchEnrollRecordReq search = new SearchEnrollRecordReq();
        search.setQuery(student.getMobile());
        // Without a status the refund search finds nothing. With ONGOING it finds this
        // application, with its 300, the course name and the adviser.
        assertTrue(enrollRecordService.searchRefund(search, null).isEmpty());
        search.setStatus(AuditStatus.ONGOING.getStatus());
        List<RefundListResp> found = enrollRecordService.searchRefund(search, null);
        assertEquals(1, found.size());
        assertEquals(300.0, found.get(0).getRefundMoney());
        assertEquals("一对一" + tag, found.get(0).getCourseName());
        assertEquals(adviser.getName(), found.get(0).getAdviser());

        EnrollRefundRecord refund = enrollRefundRecordDao.getById(found.get(0).getId());
        // The stored refund counts the one consumed lesson.
        assertEquals(1, refund.getRefundLesson());
        // Once audited, the refund is listed at its audit time, not at its application time.
        refund.setAuditTime(new Date(refund.getCreateTime().getTime() + 3600 * 1000L));
        enrollRefundRecordDao.update(refund, "auditTime");
        assertEquals(refund.getAuditTime().getTime(), enrollRecordService.searchRefund(search, null).get(0).getRefundTime().longValue());
        // The audit record for the refund has the AUDIT_REFUND type, and its text quotes the 300.
        AuditRecord audit = auditRecordDao.queryByTargetId(refund.getId());
        assertEquals(ApplyType.AUDIT_REFUND.getType(), audit.getApplyType());
        assertTrue(audit.getContent().contains("退费金额：￥300.00"), audit.getContent());
        // Both the audit view and the refund result show the application still ONGOING, made by
        // admin with its remark and 300, and an empty auditor name. An unknown refund id is
        // refused.
        for (EnrollRefundDetailDto shown : Lists.newArrayList(enrollRecordService.getAuditRefundDetail(audit.getId()),
                enrollRecordService.getRefundResult(refund.getId()))) {
            assertEquals(AuditStatus.ONGOING.getStatus(), shown.getAuditStatus());
            assertEquals(admin.getName(), shown.getApplyUserName());
            assertEquals("搬家" + tag, shown.getApplyRemark());
            assertEquals(300.0, shown.getRealRefundMoney());
            assertEquals("", shown.getAuditUserName());
        }
        assertThrows(BusinessException.class, () -> enrollRecordService.getRefundResult(-1L));

        // A course outside the enrolment, or a discarded enrolment, has no refund.
        req.setCourseId(courseId);
        assertThrows(BusinessException.class, () -> enrollRecordService.refundApply(req));
        // A second group enrolment is discarded, and a refund for it is then refused.
        EnrollRecord other = enrol(student, PayType.ALL, null, groupLine());
        enrollRecordService.discard(other.getId());
        req.setEnrollId(other.getId());
        assertThrows(BusinessException.class, () -> enrollRecordService.refundApply(req));

        // A deposit of a student of no school is refunded and listed too.
        Student noSchool = pupil("无校" + tag, ClueStatus.STUDENT);
        // School id 0 leaves the pupil with no school. Its deposit can still get a refund
        // application, which the search finds by the pupil's mobile.
        noSchool.setSchoolId(0L);
        studentDao.update(noSchool, "schoolId");
        req.setEnrollId(enrol(noSchool, PayType.FINAL_PAY, 10.0, groupLine()).getId());
        enrollRecordService.refundApply(req);
        search.setQuery(noSchool.getMobile());
        assertEquals(1, enrollRecordService.searchRefund(search, null).size());
    }

    @Test
    void unconsumedLessonsAreReportedPerSchoolAndPerStudent() throws Exception {
        // Only lessons in a class count: the 1v1 course's three, worth 500.
        enrol(student, PayType.ALL, null, groupLine(), oneToOneLine());
        // Searched by the student's mobile, the stat has one row, for the school, and a summary of
        // 3 lessons worth 500.00.
        LessonStudentStatReport stat = enrollStudentLessonService.getStudentUnConsumLessonStat(student.getMobile(), null);
        assertEquals(1, stat.getRows().size());
        assertEquals(school.getName(), stat.getRows().get(0).getSchoolName());
        assertEquals(3, stat.getSummary().getLessonCount());
        assertEquals("500.00", stat.getSummary().getUnconsumPriceStr());

        PageDto page = new PageDto();
        // The per-student detail for the school sets the page count to 1 and shows the student
        // with the same 3 lessons and 500.00.
        LessonStudentDetailReport detail = enrollStudentLessonService.getStudentUnConsumLessonDetail(null, school.getId(), page);
        assertEquals(1, page.getCount());
        assertEquals(student.getName(), detail.getRows().get(0).getStudentName());
        assertEquals(3, detail.getRows().get(0).getLessonCount());
        assertEquals("500.00", detail.getRows().get(0).getUnconsumPriceStr());
        // No student matches: no report at all.
        assertNull(enrollStudentLessonService.getStudentUnConsumLessonStat("无此人" + tag, null));
        assertNull(enrollStudentLessonService.getStudentUnConsumLessonDetail("无此人" + tag, null, null));
    }
}
