/*
 * Tests call logInWithACourse first: it fills the tag, school, admin and course fields that room,
 * classReq, clazz, enrol, joinReq and detailIds read, and it sets the admin as the current user
 * before any service is called. From there a test builds up its data. clazz makes a class of the
 * course, room and lessonReq with addLessons schedule lessons, and joined enrols a new student and
 * confirms it into the class. Names carry the tag, so the services' lookups by name find the rows
 * just made.
 */
package com.ixtavan.wedo;

import com.google.common.collect.Lists;
import com.ixtavan.component.permission.dao.PermissionDao;
import com.ixtavan.component.permission.dao.RoleDao;
import com.ixtavan.component.permission.dao.RoleExtsDao;
import com.ixtavan.component.permission.dao.RolePermissionDao;
import com.ixtavan.component.permission.dao.UserRoleDao;
import com.ixtavan.component.permission.enums.PermissionLevel;
import com.ixtavan.component.permission.enums.PermissionType;
import com.ixtavan.component.permission.po.Permission;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.component.permission.po.RoleExt;
import com.ixtavan.component.permission.po.RolePermission;
import com.ixtavan.component.permission.po.UserRole;
import com.ixtavan.component.permission.util.PasswordUtil;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.CourseStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.common.enums.schedule.RepeatUnit;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.finance.dao.EnrollCourseDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollRecordDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollRecord;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.RoomDetailDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.dao.UserSchoolDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.user.po.UserSchool;
import com.ixtavan.wedo.sal.dto.CourseAddReq;
import com.ixtavan.wedo.sal.dto.IdAndNumDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassAddDto;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassEnrollLessonReq;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassReq;
import com.ixtavan.wedo.sal.login.dto.LoginUserPermission;
import com.ixtavan.wedo.sal.login.service.LoginService;
import com.ixtavan.wedo.sal.schedule.dto.request.AddCourseLessonRequestDto;
import com.ixtavan.wedo.sal.schedule.service.ClassLessonService;
import com.ixtavan.wedo.sal.service.CourseService;
import com.ixtavan.wedo.sal.service.CourseSubTypeService;
import com.ixtavan.wedo.sal.service.SubjectService;
import com.ixtavan.wedo.sal.service.clazz.ClassService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import standin.StandInServer;

/**
 * What the job tests share: the start's Spring context, the stand-in server, and the rows a caller stands
 * on (a school, roles with their permission codes, staff), made through the DAOs; {@link #login} logs a
 * user in with LoginService and sets it as the current user, as the web layer does.
 */
@SpringJUnitConfig(WedoApplication.class)
public abstract class JobsTestBase {

    /**
     * Shared by every test in the JVM and unseeded, so the numbers differ between runs; in this
     * class only mobile draws from it.
     */
    protected static final Random RANDOM = new Random();

    /**
     * Seeded once per JVM from the clock: currentTimeMillis / 10, taken modulo 9,000,000,000, is
     * added to 1,000,000,000, so the start lies between 1,000,000,000 and 9,999,999,999. For a
     * remainder of 123,456,789 the first tag is 1,123,456,790.
     */
    private static final AtomicLong TAGS = new AtomicLong(1_000_000_000L + System.currentTimeMillis() / 10 % 9_000_000_000L);

    /** Every user that {@link #user} makes has this password. */
    protected static final String PASSWORD = "secret1";

    /**
     * Injected from the Spring context that SpringJUnitConfig builds from WedoApplication; the
     * DAOs write fixture rows directly, while the services run the paths that callers use.
     */
    @Autowired protected LoginService loginService;
    @Autowired protected RoleDao roleDao;
    @Autowired protected RoleExtsDao roleExtsDao;
    @Autowired protected PermissionDao permissionDao;
    @Autowired protected RolePermissionDao rolePermissionDao;
    @Autowired protected UserRoleDao userRoleDao;
    @Autowired protected UserDao userDao;
    @Autowired protected UserSchoolDao userSchoolDao;
    @Autowired protected SchoolDao schoolDao;
    @Autowired protected RoomDetailDao roomDetailDao;
    @Autowired protected ClassLessonService classLessonService;
    @Autowired protected StudentDao studentDao;
    @Autowired protected SubjectService subjectService;
    @Autowired protected CourseSubTypeService courseSubTypeService;
    @Autowired protected CourseService courseService;
    @Autowired protected ClassService classService;
    @Autowired protected SubjectDao subjectDao;
    @Autowired protected CourseSubTypeDao courseSubTypeDao;
    @Autowired protected ClassCourseDetailDao classCourseDetailDao;
    @Autowired protected EnrollRecordDao enrollRecordDao;
    @Autowired protected EnrollCourseDao enrollCourseDao;
    @Autowired protected EnrollStudentLessonDao enrollStudentLessonDao;

    // What logInWithACourse makes.
    protected String tag;
    /**
     * Null until logInWithACourse runs; room, classReq, clazz and enrol all read it.
     */
    protected School school;
    /**
     * The user made with the master role and supervisor -1; subject passes its id to addSubject,
     * so it must be set first.
     */
    protected User admin;

    // A class fixture: a subject with sub-types A (2 lessons) and B (1 lesson), a 1vN course of both.
    protected Long subjectId;
    /**
     * Read back by name from the DAO after the service adds them; courseReq and enrol both need
     * these set.
     */
    protected Long subTypeA;
    protected Long subTypeB;
    /**
     * Set together with courseName by logInWithACourse; clazz, detailIds, enrol and joinReq all
     * work on this one course.
     */
    protected Long courseId;
    protected String courseName;

    /**
     * Static, as JUnit requires for BeforeAll under the default per-method lifecycle; runs once
     * per test class before its tests.
     */
    @BeforeAll
    static void startStandIn() {
        StandInServer.start();
    }

    /** Ten digits that make this test's names unique: they count on from the time of the run. */
    protected static String tag() {
        // incrementAndGet makes each call one higher than the last, and AtomicLong keeps calls
        // from parallel threads distinct.
        return String.valueOf(TAGS.incrementAndGet());
    }

    protected static String mobile() {
        // nextInt(900000000) gives 0 to 899,999,999, and adding 100,000,000 keeps the result at
        // nine digits, so the mobile is 13 and then nine digits, eleven in all; a draw of 0 gives
        // 13100000000.
        return "13" + (100000000 + RANDOM.nextInt(900000000));
    }

    /**
     * Only the name is set; later helpers read school.getId(), so save must fill in the id.
     */
    protected School school(String name) {
        School school = new School();
        school.setName(name);
        schoolDao.save(school);
        return school;
    }

    /** A role of the given type that holds a permission for each code. */
    protected Role role(String name, RoleType type, PermissionCode... codes) {
        // The role itself carries only a name; its type goes in a separate RoleExt row keyed by
        // the role id, which holds the type's code and display name.
        Role role = new Role();
        role.setName(name);
        roleDao.save(role);
        RoleExt ext = new RoleExt();
        ext.setRoleId(role.getId());
        ext.setExtId(type.getType());
        ext.setExtName(type.getName());
        roleExtsDao.save(ext);
        // Each code gets a fresh top-level permission (parent 0, second level) named after it, so
        // two roles given the same code hold separate permission rows; with no codes, as for the
        // master role in logInWithACourse, the role has no permissions.
        for (PermissionCode code : codes) {
            grant(role, permission(code.getName(), 0L, PermissionLevel.SECOND.getLevel()));
        }
        return role;
    }

    protected Permission permission(String name, Long parentId, int level) {
        Permission permission = new Permission();
        permission.setName(name);
        // The display is the name plus 页, and the url is the name after a slash: name x gives
        // display x页 and url /x. Every permission made here is of menu type.
        permission.setDisplay(name + "页");
        permission.setUrl("/" + name);
        permission.setParentId(parentId);
        permission.setLevel(level);
        permission.setType(PermissionType.MENU.getType());
        permissionDao.save(permission);
        return permission;
    }

    protected void grant(Role role, Permission permission) {
        // Only the link row is written; the role and the permission must already be saved so that
        // both ids are set.
        RolePermission grant = new RolePermission();
        grant.setRoleId(role.getId());
        grant.setPermissionId(permission.getId());
        rolePermissionDao.save(grant);
    }

    /** A working staff member of the school with the role, the password {@link #PASSWORD} and a new mobile. */
    protected User user(String name, Long supervisor, Role role, School school) {
        User user = new User();
        user.setName(name);
        // login later finds the user by this number.
        user.setMobile(mobile());
        // Stored as a hash of PASSWORD, which is why login can pass the plain PASSWORD for any
        // user made here.
        user.setPassword(PasswordUtil.createHash(PASSWORD));
        // The status is normal and the display flag is BizConf.TRUE; the supervisor id is stored
        // as given, which is -1 for the admin.
        user.setStatus(UserStatus.NORMAL.getStatus());
        user.setIsDisplay(BizConf.TRUE);
        user.setSuperVisor(supervisor);
        user.setCreateTime(new Date());
        userDao.save(user);
        UserRole userRole = new UserRole();
        userRole.setUserId(user.getId());
        userRole.setRoleId(role.getId());
        userRole.setRoleName(role.getName());
        // saveAll takes a list, so the single link goes in a one-element list; the role's name is
        // copied into the link row as well.
        userRoleDao.saveAll(Collections.singletonList(userRole));
        // This row ties the user to the school, so the school must be saved before this call,
        // while its id is set.
        UserSchool userSchool = new UserSchool();
        userSchool.setUserId(user.getId());
        userSchool.setSchoolId(school.getId());
        userSchoolDao.save(userSchool);
        return user;
    }

    /** A student (not a clue) of the school with a new mobile and no adviser. */
    protected Student student(String name, School school) {
        return student(name, mobile(), school, null);
    }

    /** A student (not a clue) of the school, with the adviser and the mobile, either of which may be null. */
    protected Student student(String name, String mobile, School school, User adviser) {
        Student student = new Student();
        student.setName(name);
        student.setMobile(mobile);
        student.setSchoolId(school.getId());
        // A null adviser is stored as 0, not null.
        student.setAdviserId(adviser == null ? 0L : adviser.getId());
        student.setStatus(ClueStatus.STUDENT.getStatus());
        student.setCreateTime(new Date());
        studentDao.save(student);
        return student;
    }

    /** Logs the user in through LoginService and makes it the current user. */
    protected LoginUserPermission login(User user) throws Exception {
        // Validates the mobile and the shared plain password through the login service; the third
        // argument is passed as null.
        LoginUserPermission login = loginService.loginValidate(user.getMobile(), PASSWORD, null);
        // Set only after validation succeeds, so the service calls that follow in the test run
        // with this login as the current user.
        LoginUtil.setCurrentUser(login);
        return login;
    }

    /** A school, its head logged in, and the class fixture's subject, sub-types and course. */
    protected void logInWithACourse() throws Exception {
        // One tag for the whole fixture keeps every name from this call unique, which lets the
        // lookups by name below find these rows.
        tag = tag();
        school = school("校区" + tag);
        Role master = role("校长" + tag, RoleType.MASTER);
        // Login must come after the user is created and before subject, which reads admin.
        admin = user("管理员" + tag, -1L, master, school);
        login(admin);
        subjectId = subject("学科" + tag);
        subTypeA = subType(subjectId, "阅读" + tag);
        subTypeB = subType(subjectId, "写作" + tag);
        courseName = "课程" + tag;
        // The numbers 2 and 1 give sub-type A two lessons and B one; the enrol(student, 2, 1) call
        // in joined matches them.
        courseId = course(courseName, CourseType.ONEvN, "2", "1");
    }

    protected Long subject(String name) {
        // The result of the add call is not used; the id is read back by name, which the tag keeps
        // unique. The code is C plus the name, so 学科1000000001 gets C学科1000000001.
        subjectService.addSubject(admin.getId(), name, "C" + name);
        return subjectDao.getSubjectByName(name, null).getId();
    }

    protected Long subType(Long subject, String name) {
        courseSubTypeService.add(subject, name);
        // Read back by subject and name after adding, for the same reason as in subject.
        return courseSubTypeDao.getSubTypeByName(subject, name).getId();
    }

    protected IdAndNumDto item(Long id, String number) {
        IdAndNumDto item = new IdAndNumDto();
        item.setId(id);
        // The item carries the sub-type's stored name, fetched by id, together with its lesson
        // count as a string.
        item.setName(courseSubTypeDao.getById(id).getName());
        item.setNumber(number);
        return item;
    }

    /** A course of the fixture's subject with the given numbers for sub-types A and B. */
    protected CourseAddReq courseReq(String name, CourseType type, String numberA, String numberB) {
        CourseAddReq req = new CourseAddReq();
        req.setName(name);
        req.setSubjectId(subjectId);
        req.setCourseType(type.getType());
        req.setStatus(CourseStatus.INABLE.getStauts());
        // The status is INABLE and the price is fixed at 12.5; the individual list holds A first
        // and then B, each with its count from item.
        req.setPrice(12.5);
        req.setIndividual(Lists.newArrayList(item(subTypeA, numberA), item(subTypeB, numberB)));
        return req;
    }

    protected Long course(String name, CourseType type, String numberA, String numberB) {
        CourseAddReq req = courseReq(name, type, numberA, numberB);
        // validate runs before saveOrUpdate, in the order a caller of the service follows.
        req.validate();
        courseService.saveOrUpdate(req);
        // The result of saveOrUpdate is not used; the course is found by name with every other
        // filter null, and get(0) throws IndexOutOfBoundsException if the search finds nothing.
        return courseService.searchCourseByParams(name, null, null, null, null, null).get(0).getId();
    }

    protected ClassAddDto classReq(String name, int countLimit, Long... courseIds) {
        ClassAddDto req = new ClassAddDto();
        req.setName(name);
        req.setCountLimit(countLimit);
        req.setRemark("备注");
        req.setSchools(Lists.newArrayList(new IdAndNameDto(school.getId(), school.getName())));
        List<IdAndNameDto> courses = Lists.newArrayList();
        for (Long id : courseIds) {
            // Each course's name comes from its detail, so every id passed must belong to an
            // existing course.
            courses.add(new IdAndNameDto(id, courseService.getCourseDetail(id).getName()));
        }
        req.setCourses(courses);
        return req;
    }

    /** A classroom of the fixture's school. */
    protected RoomDetail room(String name) {
        RoomDetail room = new RoomDetail();
        room.setName(name);
        room.setSchoolId(school.getId());
        roomDetailDao.save(room);
        return room;
    }

    /** count lessons of the sub-type, days apart, taught by the teacher in the room from start to end. */
    protected AddCourseLessonRequestDto lessonReq(Long classId, Long courseId, Long subTypeId, User teacher, RoomDetail room,
            int count, int days, String start, String end) {
        AddCourseLessonRequestDto req = new AddCourseLessonRequestDto();
        req.setClassId(classId);
        req.setCourseId(courseId);
        req.setSubTypeId(subTypeId);
        req.setTeacherId(teacher.getId());
        req.setRoomId(room.getId());
        req.setStartTime(start);
        req.setEndTime(end);
        // A single lesson leaves the repeat fields unset; with count 3 and days 7, for example,
        // repeat is turned on with day units, range 7 and count 3.
        if (count > 1) {
            req.setEnableRepeat(BizConf.TRUE);
            req.setRepeatUnit(RepeatUnit.Day.getCode());
            req.setRepeatRange(days);
            req.setRepeatCount(count);
        }
        return req;
    }

    /** Schedules the lessons from the day as the caller does, the request checked first. */
    protected void addLessons(Date day, AddCourseLessonRequestDto req) {
        // startDay takes the day's milliseconds before validate runs; the day also goes to the
        // service directly, with null as the second argument.
        req.setStartDay(day.getTime());
        req.validate();
        classLessonService.addClassLesson(day, null, req);
    }

    /** A class of the fixture's course, made through the service; its id. */
    protected Long clazz(String name, int countLimit) {
        ClassAddDto req = classReq(name, countLimit, courseId);
        // Validated before saving; the new class is then found by name with every other filter
        // null and the first hit taken, so the name must be unique.
        req.validate();
        classService.saveOrUpdate(req);
        return classService.searchClass(name, null, null, null, null, null).get(0).getId();
    }

    protected List<Long> detailIds(Long classId) {
        // Only the details of the fixture's course are returned; joined passes all of them, which
        // puts the student into every lesson of that course in the class.
        return classCourseDetailDao.getClassCourseDetailByClassId(classId, courseId).stream()
                .map(ClassCourseDetail::getId).collect(Collectors.toList());
    }

    /** A paid enrolment of the student in the fixture's course with a lessons of A and b of B, not in a class. */
    protected EnrollRecord enrol(Student student, int a, int b) {
        Date now = new Date();
        EnrollRecord record = new EnrollRecord();
        record.setStudentId(student.getId());
        record.setSchoolId(school.getId());
        record.setCreateTime(now);
        record.setUpdateTime(now);
        // The record is saved first because the course and lesson rows take its id as enrollId.
        enrollRecordDao.save(record);
        EnrollCourse course = new EnrollCourse();
        course.setEnrollId(record.getId());
        course.setCourseId(courseId);
        course.setCourseName(courseName);
        // The class ids are 0 here and on each lesson, to match the UN_JOIN join type set below.
        course.setLockClassId(0L);
        course.setCreateTime(now);
        enrollCourseDao.save(course);
        // Writes one row per lesson: the first a rows go to A, numbered 1 to a, and the rest go to
        // B, numbered from 1. For a=2 and b=1 that gives A1, A2, B1; when a and b are both 0, no
        // lesson rows are written.
        for (int i = 1; i <= a + b; i++) {
            EnrollStudentLesson lesson = new EnrollStudentLesson();
            lesson.setEnrollId(record.getId());
            lesson.setStudentId(student.getId());
            lesson.setStudentName(student.getName());
            lesson.setCourseId(courseId);
            lesson.setCourseName(courseName);
            lesson.setSubTypeId(i <= a ? subTypeA : subTypeB);
            lesson.setNumber(i <= a ? i : i - a);
            lesson.setClassId(0L);
            lesson.setJoinType(JoinLessonType.UN_JOIN.getStatus());
            enrollStudentLessonDao.save(lesson);
        }
        return record;
    }

    protected JoinClassReq joinReq(Long classId, Student student, List<Long> detailIds) {
        // A single course entry for the fixture's course carries all the detail ids; the class and
        // student ids go on the outer request.
        JoinClassEnrollLessonReq lessons = new JoinClassEnrollLessonReq();
        lessons.setCourseId(courseId);
        lessons.setClassCourseDetailIds(detailIds);
        JoinClassReq req = new JoinClassReq();
        req.setClassId(classId);
        req.setStudentId(student.getId());
        req.setCourseLessons(Lists.newArrayList(lessons));
        return req;
    }

    /** A new student, enrolled and put into every lesson of the class. */
    protected Student joined(Long classId, String name) {
        Student student = student(name, school);
        // Enrols 2 lessons of A and 1 of B, matching the fixture course's numbers, before
        // joinConfirm runs on the class's detail ids.
        enrol(student, 2, 1);
        classService.joinConfirm(joinReq(classId, student, detailIds(classId)));
        return student;
    }

    protected List<EnrollStudentLesson> lessons(Student student) {
        // All of the student's lesson rows, with the other two filters left null.
        return enrollStudentLessonDao.getClassStudentLesson(student.getId(), null, null);
    }
}
