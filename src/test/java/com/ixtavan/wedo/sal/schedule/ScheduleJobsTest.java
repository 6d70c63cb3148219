/*
 * Runs the lesson scheduling services and DAOs from the Spring context against a class that
 * aClassReadyToSchedule builds before each test. The shared fields (two teachers, two rooms, the
 * class, its three joined students and a day thirty days ahead) are rebuilt for every test. The
 * schedule helper needs that set-up first, because it schedules into classId under courseId and
 * the class must already be applied for scheduling. Each test schedules lessons, calls a service,
 * then reads back the written rows: lessons, class lesson slots, teacher rows, occupancy rows,
 * consumption records and report statistics.
 */
package com.ixtavan.wedo.sal.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ClassStatus;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.enums.schedule.DropdownListType;
import com.ixtavan.wedo.common.enums.schedule.LessonConflictEnum;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.office.dao.TeacherStudentCommentDao;
import com.ixtavan.wedo.dal.office.po.TeacherStudentComment;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgLessonConflictDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.dto.LessonTeacherReportStatResult;
import com.ixtavan.wedo.dal.schedule.dto.LessonTeacherReportStatRow;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgLessonConflict;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.schedule.dto.CourseTeacherDetailDto;
import com.ixtavan.wedo.sal.schedule.dto.CourseTeacherDto;
import com.ixtavan.wedo.sal.schedule.dto.StudentCourseCommentListDto;
import com.ixtavan.wedo.sal.schedule.dto.request.AddCourseLessonRequestDto;
import com.ixtavan.wedo.sal.schedule.dto.request.EditClassLessonDto;
import com.ixtavan.wedo.sal.schedule.dto.request.LessonConflictCheckDto;
import com.ixtavan.wedo.sal.schedule.dto.request.SearchCommentForTeacherParams;
import com.ixtavan.wedo.sal.schedule.dto.request.TimeTableDropListReq;
import com.ixtavan.wedo.sal.schedule.dto.response.CourseDetailRespDto;
import com.ixtavan.wedo.sal.schedule.dto.response.CourseSubTypeDefaultDto;
import com.ixtavan.wedo.sal.schedule.dto.response.DropDownListRespDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonBaseInfoDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonConflictRespDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonResponseDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonTeacherDetailReportRow;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonTeacherReportDetailResult;
import com.ixtavan.wedo.sal.schedule.dto.response.SearchCommentForTeacherDto;
import com.ixtavan.wedo.sal.schedule.service.EnrollCourseCommentService;
import com.ixtavan.wedo.sal.schedule.service.LessonConsumRecordService;
import com.ixtavan.wedo.sal.schedule.service.OrgLessonConflictService;
import com.ixtavan.wedo.sal.schedule.service.OrgTeacherLessonService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Lesson scheduling, with the lesson parts of class quits and class scheduling set-up, through the start's context, as a head of school:
 * a class of the base's course, made through the course and class services, with three students, applied for scheduling;
 * its lessons are then scheduled with a teacher and a room of this test's own.
 */
class ScheduleJobsTest extends JobsTestBase {

    /**
     * One hour in milliseconds (60 × 60 × 1000), used by at() and by the raw time shifts near the
     * end to offset dates by whole hours.
     */
    private static final long HOUR = 3600000L;

    /**
     * Services called directly by the tests; class lesson and class services come from
     * JobsTestBase.
     */
    @Autowired private OrgLessonConflictService orgLessonConflictService;
    @Autowired private LessonConsumRecordService lessonConsumRecordService;
    @Autowired private OrgTeacherLessonService orgTeacherLessonService;
    @Autowired private EnrollCourseCommentService enrollCourseCommentService;
    /**
     * DAOs used to read back or rewrite rows after a service call, so that each assertion sees
     * what was actually stored.
     */
    @Autowired private OrgClassLessonDao orgClassLessonDao;
    @Autowired private OrgTeacherLessonDao orgTeacherLessonDao;
    @Autowired private OrgLessonConflictDao orgLessonConflictDao;
    @Autowired private ClassDao classDao;
    @Autowired private TeacherStudentCommentDao teacherStudentCommentDao;
    /**
     * Raw SQL access for the consumption record and task log tables, which the consumption test
     * seeds and queries by column.
     */
    @Autowired private NamedParameterJdbcTemplate jdbc;

    /**
     * The teacher that every lessonReq call uses, so any two requests that overlap in time collide
     * on this teacher.
     */
    private User teacher;
    /**
     * A second teacher with the same role: an edit target, a filter that should match nothing, and
     * the students' assistant in the evaluation test.
     */
    private User otherTeacher;
    /**
     * The room of every lessonReq call; otherRoom serves as the edit target and as a room with no
     * lessons.
     */
    private RoomDetail room;
    private RoomDetail otherRoom;
    /**
     * The class created in set-up with a limit of 10, which getClassLessons reports back as
     * countLimit.
     */
    private Long classId;
    /**
     * The three students joined in set-up, which is why lessons report 3 students and consumption
     * writes 3 student records.
     */
    private List<Student> students;
    /** A day a month ahead, at midnight. */
    private Date day;

    /**
     * Builds the shared class: both teachers under one teacher role, two rooms, a class holding up
     * to 10 with three students, and then applies it for scheduling. The scheduling test for an
     * unapplied class shows that without that last call, scheduling is refused. day is cut to
     * midnight and moved 30 days ahead, so lessons lie in the future and at(day, 9) falls exactly
     * on 09:00.
     */
    @BeforeEach
    void aClassReadyToSchedule() throws Exception {
        logInWithACourse();
        Role teachers = role("老师" + tag, RoleType.TEACHER);
        teacher = user("张老师" + tag, -1L, teachers, school);
        otherTeacher = user("李老师" + tag, -1L, teachers, school);
        room = room("一教" + tag);
        otherRoom = room("二教" + tag);
        classId = clazz("班" + tag, 10);
        students = Lists.newArrayList(joined(classId, "甲" + tag), joined(classId, "乙" + tag), joined(classId, "丙" + tag));
        classService.applySchdule(classId);
        day = DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.DATE), 30);
    }

    /** count lessons of the sub-type, a week apart from the day, with the teacher and the room. */
    private AddCourseLessonRequestDto lessonReq(Long subTypeId, int count, String startTime, String endTime) {
        // Passes 7 as the days between repeats, which is why the second of two lessons starts
        // exactly 7 days after the first, as the first test checks.
        return lessonReq(classId, courseId, subTypeId, teacher, room, count, 7, startTime, endTime);
    }

    /** Schedules as the caller does (the request checked first); the sub-type's lessons by start. */
    private List<OrgClassLesson> schedule(Date startDay, AddCourseLessonRequestDto req) {
        // The returned list holds every lesson of the sub-type, including those from earlier
        // calls. For example, after one reading lesson on day and another on day+1, index 1 is the
        // later one.
        addLessons(startDay, req);
        return orgClassLessonDao.queryLessons(classId, courseId, req.getSubTypeId());
    }

    private Date at(Date day, int hour) {
        // Adds whole hours to a midnight date: at(day, 9) = day + 9 × 3,600,000 ms, which is 09:00
        // that day. The int hour is multiplied by a long, so the product is computed in long.
        return new Date(day.getTime() + hour * HOUR);
    }

    private List<ClassCourseDetail> details(Long subTypeId) {
        // The class's lesson slots for the sub-type, in slot order; each slot holds the id of the
        // lesson placed in it, or 0 when the slot is free.
        return classCourseDetailDao.getClassCourseDetailBySubTypeId(classId, courseId, subTypeId, null);
    }

    private List<OrgLessonConflict> conflictRows(Long lessonId) {
        // The occupancy rows kept for one lesson, each carrying teacher, room, class and the
        // lesson's start and end time.
        return orgLessonConflictDao.queryConflictByLessonId(lessonId, null);
    }

    @Test
    void repeatingLessonsAreScheduledWithTheTeachersAndRoomsOccupancy() {
        // Two lessons from 09:00 to 10:30, on day and on day+7, so each lasts 90 minutes and they
        // are numbered 1 and 2.
        List<OrgClassLesson> lessons = schedule(day, lessonReq(subTypeA, 2, "09:00", "10:30"));
        assertEquals(2, lessons.size());
        assertEquals(at(day, 9), lessons.get(0).getStartTime());
        assertEquals(DateUtils.addDays(at(day, 9), 7), lessons.get(1).getStartTime());
        assertEquals(Lists.newArrayList(1, 2), lessons.stream().map(OrgClassLesson::getNumber).collect(Collectors.toList()));
        // Duration is stored in minutes: 10:30 − 09:00 = 90.
        assertEquals(90L, lessons.get(0).getDuration());
        assertEquals(room.getId(), lessons.get(0).getRoomId());
        // Once scheduling has run, the class status reads SCHDULEING.
        assertEquals(ClassStatus.SCHDULEING.getStatus(), classDao.getById(classId).getStatus());

        // The class's lesson slots point at the lessons, the teacher's rows and the occupancy rows are written.
        List<ClassCourseDetail> slots = details(subTypeA);
        // Slots are filled in start order, first slot with the first lesson, and marked UN_START.
        assertEquals(Lists.newArrayList(lessons.get(0).getId(), lessons.get(1).getId()),
                slots.stream().map(ClassCourseDetail::getLessonId).collect(Collectors.toList()));
        assertEquals(LessonStatus.UN_START.getStatus(), slots.get(0).getLessonStatus());
        // Teacher rows copy the lesson's end time, and occupancy rows copy the lesson's start
        // time, teacher, room and class.
        OrgTeacherLesson teacherLesson = orgTeacherLessonDao.getByLessonId(lessons.get(1).getId()).get(0);
        assertEquals(teacher.getName(), teacherLesson.getTeacherName());
        assertEquals(lessons.get(1).getEndTime(), teacherLesson.getEndTime());
        OrgLessonConflict occupancy = conflictRows(lessons.get(1).getId()).get(0);
        assertEquals(teacher.getId(), occupancy.getTeacherId());
        assertEquals(room.getId(), occupancy.getRoomId());
        assertEquals(lessons.get(1).getStartTime(), occupancy.getStartTime());
        assertEquals(classId, occupancy.getClassId());

        // Both lessons of A are scheduled: a third is refused, and nothing of it stays.
        BusinessException full = assertThrows(BusinessException.class, () -> schedule(day, lessonReq(subTypeA, 1, "14:00", "15:00")));
        assertTrue(full.getMessage().contains("剩余【0】节课未排"), full.getMessage());
        // The count stays at 2, so the refused request wrote no lesson.
        assertEquals(2, orgClassLessonDao.queryLessons(classId, courseId, subTypeA).size());
    }

    @Test
    void schedulingIsRefusedForAClassNotAppliedAndForEndsBeforeStarts() {
        // This class skips applySchdule, unlike the one built in set-up.
        Long unapplied = clazz("未申请" + tag, 10);
        AddCourseLessonRequestDto req = lessonReq(subTypeA, 1, "09:00", "10:00");
        req.setClassId(unapplied);
        assertThrows(BusinessException.class, () -> schedule(day, req));
        // The end time 09:00 comes before the start time 10:00, so the request is refused.
        assertThrows(BusinessException.class, () -> schedule(day, lessonReq(subTypeA, 1, "10:00", "09:00")));
        // The refused request left no lessons in the unapplied class.
        assertTrue(orgClassLessonDao.queryLessons(unapplied, courseId, subTypeA).isEmpty());
    }

    @Test
    void aLessonIsMovedGivenAnotherTeacherAndRoomThenDeleted() {
        // Two one-hour lessons at 09:00 on day and on day+7.
        List<OrgClassLesson> lessons = schedule(day, lessonReq(subTypeA, 2, "09:00", "10:00"));
        OrgClassLesson first = lessons.get(0);
        OrgClassLesson second = lessons.get(1);

        // The first lesson moves past the second: the two swap numbers and lesson slots.
        EditClassLessonDto edit = new EditClassLessonDto();
        edit.setLessonId(first.getId());
        // The move goes to day+8 at 14:00–16:00. That is after the second lesson (day+7 09:00), so
        // the moved lesson becomes number 2 and the other one becomes number 1.
        edit.setStartTime(DateUtils.addDays(at(day, 14), 8).getTime());
        edit.setEndTime(DateUtils.addDays(at(day, 16), 8).getTime());
        edit.setRoomId(otherRoom.getId());
        edit.setTeacherIds(Lists.newArrayList(otherTeacher.getId()));
        classLessonService.editLesson(edit);
        OrgClassLesson moved = orgClassLessonDao.getById(first.getId());
        assertEquals(2, moved.getNumber());
        assertEquals(otherRoom.getId(), moved.getRoomId());
        // The new duration is 16:00 − 14:00 = 120 minutes.
        assertEquals(120L, moved.getDuration());
        assertEquals(1, orgClassLessonDao.getById(second.getId()).getNumber());
        // Slots follow the new start order: the former second lesson now sits in the first slot.
        assertEquals(Lists.newArrayList(second.getId(), first.getId()),
                details(subTypeA).stream().map(ClassCourseDetail::getLessonId).collect(Collectors.toList()));
        // The teacher list replaces the old teacher, so only otherTeacher remains on the moved
        // lesson.
        assertEquals(Lists.newArrayList(otherTeacher.getName()), orgTeacherLessonDao.getByLessonId(first.getId()).stream()
                .map(OrgTeacherLesson::getTeacherName).collect(Collectors.toList()));
        // Its occupancy moves along with it.
        OrgLessonConflict occupancy = conflictRows(first.getId()).get(0);
        assertEquals(Lists.newArrayList(moved.getStartTime(), moved.getEndTime(), otherRoom.getId(), otherTeacher.getId()),
                Lists.newArrayList(occupancy.getStartTime(), occupancy.getEndTime(), occupancy.getRoomId(), occupancy.getTeacherId()));

        // Deleted, the lesson takes its teacher and occupancy rows along and its slot is free again.
        classLessonService.delLesson(Lists.newArrayList(second.getId()));
        assertNull(orgClassLessonDao.getById(second.getId()));
        assertTrue(orgTeacherLessonDao.getByLessonId(second.getId()).isEmpty());
        assertTrue(conflictRows(second.getId()).isEmpty());
        assertEquals(1, orgClassLessonDao.getById(first.getId()).getNumber());
        List<ClassCourseDetail> slots = details(subTypeA);
        assertEquals(first.getId(), slots.get(0).getLessonId());
        assertEquals(0L, slots.get(1).getLessonId());
        assertEquals(LessonStatus.UN_SCHEDULE.getStatus(), slots.get(1).getLessonStatus());
    }

    @Test
    void pastConsumedAndMissingLessonsAreNeitherEditedNorDeleted() {
        // day − 40 is ten days ago, so this lesson has already passed; edits to it are refused.
        OrgClassLesson past = schedule(DateUtils.addDays(day, -40), lessonReq(subTypeA, 1, "09:00", "10:00")).get(0);
        EditClassLessonDto edit = new EditClassLessonDto();
        edit.setLessonId(past.getId());
        edit.setStartTime(at(day, 9).getTime());
        edit.setEndTime(at(day, 10).getTime());
        edit.setRoomId(room.getId());
        assertThrows(BusinessException.class, () -> classLessonService.editLesson(edit));
        // The refused edit left the start time as it was.
        assertEquals(past.getStartTime(), orgClassLessonDao.getById(past.getId()).getStartTime());

        // Only the status column is rewritten, marking the lesson consumed without running
        // consumption.
        past.setStatus(LessonStatus.CONSUMED.getStatus());
        orgClassLessonDao.update(past, "status");
        // A consumed lesson cannot be deleted, and its row is still there afterwards.
        assertThrows(BusinessException.class, () -> classLessonService.delLesson(Lists.newArrayList(past.getId())));
        assertEquals(past.getId(), orgClassLessonDao.getById(past.getId()).getId());
        // The id -1 matches no lesson, and the delete is refused rather than ignored.
        assertThrows(BusinessException.class, () -> classLessonService.delLesson(Lists.newArrayList(-1L)));
    }

    @Test
    void lessonDetailStudentsClassLessonsTimetableAndDropDowns() {
        List<OrgClassLesson> lessons = schedule(day, lessonReq(subTypeA, 2, "09:00", "10:30"));
        OrgClassLesson first = lessons.get(0);
        // Lesson detail gathers the class, course, room, school and teacher names for one lesson.
        LessonBaseInfoDto detail = classLessonService.getLessonDetail(first.getId());
        assertEquals("班" + tag, detail.getClassName());
        assertEquals(courseName, detail.getCourseName());
        // 90 minutes are shown as 1.5 hours, with the Chinese unit for hours.
        assertEquals("1.5小时", detail.getDuration());
        assertEquals(room.getName(), detail.getRoomName());
        assertEquals(school.getName(), detail.getSchoolName());
        assertEquals(Lists.newArrayList(new IdAndNameDto(teacher.getId(), teacher.getName())), detail.getTeachers());

        // Student ids are compared as sets, so their order in the page does not matter.
        assertEquals(students.stream().map(Student::getId).collect(Collectors.toSet()), classLessonService
                .getLessonStudentList(first.getId(), new PageDto()).stream().map(s -> s.getId()).collect(Collectors.toSet()));
        // With no page, the list still returns; a class student joins with type NORMAL.
        assertEquals(JoinLessonType.NORMAL.getStatus(), classLessonService.getLessonStudentList(first.getId(), null).get(0).getJoinType());

        // No teacher, room or time filters, and paged: both of sub-type A's lessons.
        List<LessonResponseDto> classLessons = classLessonService.getClassLessons(classId, courseId, subTypeA, null, null, null, new PageDto());
        assertEquals(2, classLessons.size());
        LessonResponseDto item = classLessons.get(0);
        assertEquals(teacher.getName(), item.getTeachers());
        // Student count 3 comes from the three students joined in set-up, and count limit 10 from
        // the class creation.
        assertEquals(3, item.getStudentCount());
        assertEquals(10, item.getCountLimit());
        assertEquals(LessonConflictEnum.NO_CONFLICT.getCode(), item.getConflictType());
        assertEquals(school.getName(), item.getSchoolName());
        // By another teacher or another room, the class has none of them.
        assertTrue(classLessonService.getClassLessons(classId, courseId, subTypeA, Lists.newArrayList(otherTeacher.getId()), null, null, null).isEmpty());
        assertTrue(classLessonService.getClassLessons(classId, courseId, subTypeA, null, otherRoom.getId(), null, null).isEmpty());
        assertEquals(2, classLessonService.getClassLessons(classId, courseId, subTypeA, Lists.newArrayList(teacher.getId()), room.getId(), null, null).size());

        // The timetable of the lessons' weeks, by teacher, by school and by class name.
        TimeTableDropListReq req = new TimeTableDropListReq();
        req.setStartTime(day.getTime());
        req.setEndTime(DateUtils.addDays(day, 7).getTime());
        req.setTeacherId(teacher.getId());
        // The timetable window starts at day and is filtered by teacher, then by school.
        assertEquals(2, classLessonService.getTimeTableLessons(req, null).size());
        req.setTeacherId(null);
        req.setSchoolId(school.getId());
        // The first entry is the earliest lesson.
        assertEquals(first.getId(), classLessonService.getTimeTableLessons(req, null).get(0).getLessonId());
        req.setType(DropdownListType.CLASS.getType());
        // Filtered by class type with a name no class has, the timetable is empty.
        req.setQuery("没有这个班" + tag);
        assertTrue(classLessonService.getTimeTableLessons(req, null).isEmpty());
        // By a student's name: only his lessons, here the one he was put into.
        Student late = student("插班" + tag, school);
        enrol(late, 1, 0);
        classService.insertClass(lessons(late).get(0).getId(), details(subTypeA).get(1).getId());
        req.setType(DropdownListType.STUDENT.getType());
        req.setQuery(late.getName());
        assertEquals(Lists.newArrayList(lessons.get(1).getId()), classLessonService.getTimeTableLessons(req, null)
                .stream().map(LessonResponseDto::getLessonId).collect(Collectors.toList()));

        // Drop-down lists for the one day holding the first lesson: the class with a remark, its
        // students, its teacher, and the school with exactly this lesson's room.
        DropDownListRespDto dropDowns = classLessonService.getDropDownList(day, DateUtils.addDays(day, 1), null);
        assertTrue(dropDowns.getClasses().stream().anyMatch(c -> c.getId().equals(classId) && c.getRemark() != null));
        assertTrue(dropDowns.getStudents().stream().anyMatch(s -> s.getId().equals(students.get(0).getId())));
        assertTrue(dropDowns.getTeachers().stream().anyMatch(t -> t.getId().equals(teacher.getId())));
        assertTrue(dropDowns.getSchoolAndRooms().stream().anyMatch(s -> s.getId().equals(school.getId())
                && s.getRooms().equals(Lists.newArrayList(new IdAndNameDto(room.getId(), room.getName())))));

        // A class student's lesson ids cover both scheduled lessons.
        assertEquals(Sets.newHashSet(first.getId(), lessons.get(1).getId()),
                Sets.newHashSet(classLessonService.getStudentLessonIds(Lists.newArrayList(students.get(0).getId()))));
        classLessonService.delLesson(Lists.newArrayList(first.getId()));
        // Once the lesson is deleted, asking for its detail fails instead of returning nothing.
        assertThrows(BusinessException.class, () -> classLessonService.getLessonDetail(first.getId()));
    }

    @Test
    void doubleBookedTeachersAndRoomsAreReportedAndBusyTimesShown() {
        // Reading runs 09:00–10:30 on day with the shared teacher and room.
        OrgClassLesson reading = schedule(day, lessonReq(subTypeA, 1, "09:00", "10:30")).get(0);
        // Writing overlaps it with the same teacher and room; the second reading lesson is the next day.
        OrgClassLesson writing = schedule(day, lessonReq(subTypeB, 1, "10:00", "11:00")).get(0);
        // Index 1 is taken because schedule returns all of sub-type A's lessons, and the day+1
        // lesson starts after the first.
        OrgClassLesson later = schedule(DateUtils.addDays(day, 1), lessonReq(subTypeA, 1, "09:00", "10:30")).get(1);

        PageDto page = new PageDto();
        // The result is keyed by conflict type code. Writing clashes with reading both by teacher
        // and by room.
        Map<Integer, LessonConflictRespDto> conflicts = classLessonService.getLessonConflictInfo(writing.getId(), page);
        LessonConflictRespDto byTeacher = conflicts.get(LessonConflictEnum.TEACHER.getCode());
        assertEquals(1, byTeacher.getConflictList().size());
        assertEquals(reading.getId(), byTeacher.getConflictList().get(0).getLessonId());
        assertEquals(teacher.getName(), byTeacher.getConflictList().get(0).getTeacherName());
        assertEquals("阅读" + tag, byTeacher.getConflictList().get(0).getSubTypeName());
        assertEquals(reading.getId(), conflicts.get(LessonConflictEnum.ROOM.getCode()).getConflictList().get(0).getLessonId());
        // The day+1 lesson overlaps nothing, so every category's list is empty.
        assertTrue(classLessonService.getLessonConflictInfo(later.getId(), new PageDto()).values().stream()
                .allMatch(c -> c.getConflictList().isEmpty()));
        // Writing's row in the class lesson list carries the combined teacher-and-room conflict
        // type.
        assertEquals(LessonConflictEnum.TEACHER_AND_ROOM.getCode(), classLessonService
                .getClassLessons(classId, courseId, subTypeB, null, null, null, null).get(0).getConflictType());

        // With a teacher id and type 0, the teacher's busy times that day start at 09:00 (reading)
        // and 10:00 (writing).
        assertEquals(Lists.newArrayList(at(day, 9).getTime(), at(day, 10).getTime()), classLessonService
                .getValidTimeList(teacher.getId(), 0, day, DateUtils.addDays(day, 1)).stream().map(t -> t.getStartTime()).collect(Collectors.toList()));
        // With a room id and type 1, the busy entries carry the room name; otherRoom has none.
        // Type 2 is refused.
        assertEquals(room.getName(), classLessonService.getValidTimeList(room.getId(), 1, day, at(day, 23)).get(0).getName());
        assertTrue(classLessonService.getValidTimeList(otherRoom.getId(), 1, day, at(day, 23)).isEmpty());
        assertThrows(BusinessException.class, () -> classLessonService.getValidTimeList(room.getId(), 2, day, at(day, 23)));
    }

    @Test
    void theConflictServiceChecksCountsFlagsUpdatesAndDeletesOccupancy() {
        OrgClassLesson reading = schedule(day, lessonReq(subTypeA, 1, "09:00", "10:30")).get(0);
        Date nine = at(day, 9);
        Date ten = at(day, 10);
        List<Long> teacherIds = Lists.newArrayList(teacher.getId());
        // Ten to eleven overlaps reading's 09:00–10:30 for the teacher, so reading is found.
        assertEquals(reading.getId(), orgLessonConflictService.checkTeacherConflict(teacherIds, ten, at(day, 11), null, null).get(0).getLessonId());
        assertEquals(1, orgLessonConflictService.checkRoomConflict(room.getId(), nine, ten, null, null).size());
        // Back to back is no conflict, nor is the lesson with itself.
        assertEquals(0, orgLessonConflictService.queryTeacherConflictNum(teacherIds, at(day, 8), nine, null));
        // Passing reading's own id excludes it, leaving 0 even for its exact slot. An empty
        // teacher list also gives 0.
        assertEquals(0, orgLessonConflictService.queryRoomConflictNum(room.getId(), nine, ten, reading.getId()));
        assertEquals(0, orgLessonConflictService.queryTeacherConflictNum(Collections.emptyList(), nine, ten, null));

        LessonConflictCheckDto check = new LessonConflictCheckDto();
        check.setTeacherId(teacher.getId());
        check.setRoomId(room.getId());
        // Date.toString output is not accepted as a time and ends in a runtime error. The
        // "yyyy-MM-dd HH:mm" form below is accepted.
        check.setStartTime(DateUtils.addMinutes(nine, 30).toString());
        assertThrows(RuntimeException.class, () -> orgLessonConflictService.lessonConflictFlagCheck(check));
        check.setStartTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(DateUtils.addMinutes(nine, 30)));
        check.setEndTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(at(day, 11)));
        // From 09:30 to 11:00, the check overlaps reading on both teacher and room. With
        // otherRoom, only the teacher clashes.
        assertEquals(LessonConflictEnum.TEACHER_AND_ROOM, orgLessonConflictService.lessonConflictFlagCheck(check));
        check.setRoomId(otherRoom.getId());
        assertEquals(LessonConflictEnum.TEACHER, orgLessonConflictService.lessonConflictFlagCheck(check));
        // Setting the lesson id to reading's own makes the check ignore it, so nothing conflicts.
        check.setLessonId(reading.getId());
        assertEquals(LessonConflictEnum.NO_CONFLICT, orgLessonConflictService.lessonConflictFlagCheck(check));
        // With neither teacher nor room given, the check fails.
        check.setTeacherId(null);
        check.setRoomId(null);
        assertThrows(RuntimeException.class, () -> orgLessonConflictService.lessonConflictFlagCheck(check));

        // The occupancy follows a change of teacher, then of room and time, then all at once.
        OrgLessonConflict change = new OrgLessonConflict();
        // Only lesson id and teacher are set: reading's occupancy moves from teacher to
        // otherTeacher.
        change.setLessonId(reading.getId());
        change.setTeacherId(otherTeacher.getId());
        orgLessonConflictService.updateOrgLessonConflictForTeacherChange(Lists.newArrayList(change));
        assertEquals(0, orgLessonConflictService.queryTeacherConflictNum(teacherIds, nine, ten, null));
        assertEquals(1, orgLessonConflictService.queryTeacherConflictNum(Lists.newArrayList(otherTeacher.getId()), nine, ten, null));
        // Room and time now change to otherRoom at 13:00–14:00, so the 09:00–10:00 slot of room is
        // free.
        change.setRoomId(otherRoom.getId());
        change.setStartTime(at(day, 13));
        change.setEndTime(at(day, 14));
        orgLessonConflictService.updateOrgLessonConflictForRoomOrTimeChange(change);
        assertEquals(0, orgLessonConflictService.queryRoomConflictNum(room.getId(), nine, ten, null));
        assertEquals(1, orgLessonConflictService.queryRoomConflictNum(otherRoom.getId(), at(day, 13), at(day, 14), null));
        // The forced update writes teacher, room and time back at once, as the read-back row
        // confirms.
        change.setTeacherId(teacher.getId());
        change.setRoomId(room.getId());
        change.setStartTime(nine);
        change.setEndTime(ten);
        orgLessonConflictService.updateOrgLessonConflictsForce(change);
        OrgLessonConflict row = conflictRows(reading.getId()).get(0);
        assertEquals(Lists.newArrayList(teacher.getId(), room.getId(), nine), Lists.newArrayList(row.getTeacherId(), row.getRoomId(), row.getStartTime()));

        OrgLessonConflict extra = new OrgLessonConflict();
        // The negated id is a lesson id unlike reading's. Excluding reading still counts this
        // extra row, giving 1.
        extra.setLessonId(-reading.getId());
        extra.setTeacherId(teacher.getId());
        extra.setRoomId(room.getId());
        extra.setStartTime(nine);
        extra.setEndTime(ten);
        orgLessonConflictService.saveOrgLessonConflicts(Lists.newArrayList(extra));
        assertEquals(1, orgLessonConflictService.queryRoomConflictNum(room.getId(), nine, ten, reading.getId()));
        // Deleting by both ids removes reading's row and the extra row, leaving room free.
        orgLessonConflictService.delByLessonIds(Lists.newArrayList(reading.getId(), -reading.getId()));
        assertEquals(0, orgLessonConflictService.queryRoomConflictNum(room.getId(), nine, ten, null));
    }

    @Test
    void finishedLessonsAreConsumedOnceWithTheirRecordsAndTaskLog() {
        // A past day of this test's own, so that no other lesson ends in it.
        Date past = DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.DATE), -3000 - RANDOM.nextInt(3000));
        OrgClassLesson lesson = schedule(past, lessonReq(subTypeA, 1, "09:00", "10:00")).get(0);
        // Only the first lesson is marked finished; the 11:00 lesson of sub-type B stays
        // unstarted.
        lesson.setStatus(LessonStatus.FINISHED.getStatus());
        orgClassLessonDao.update(lesson, "status");
        OrgClassLesson unfinished = schedule(past, lessonReq(subTypeB, 1, "11:00", "12:00")).get(0);
        // The teacher's record must not take the id of his lesson row, which a record may hold already.
        jdbc.update("insert ignore into lesson_consum_record (id) values (:id)",
                Collections.singletonMap("id", orgTeacherLessonDao.getByLessonId(lesson.getId()).get(0).getId()));
        String key = "consum" + tag;
        // The consumption window covers the single past day.
        Date end = DateUtils.addDays(past, 1);

        // The returned id points at the task log row written for this key.
        Long logId = lessonConsumRecordService.doConsum(key, past, end);
        assertEquals(LessonStatus.CONSUMED.getStatus(), orgClassLessonDao.getById(lesson.getId()).getStatus());
        // The lesson, its slot and each class student's lesson become consumed, while the
        // unfinished lesson stays UN_START.
        assertEquals(LessonStatus.CONSUMED.getStatus(), details(subTypeA).get(0).getLessonStatus());
        assertEquals(LessonStatus.UN_START.getStatus(), orgClassLessonDao.getById(unfinished.getId()).getStatus());
        for (Student student : students) {
            EnrollStudentLesson studentLesson = enrollStudentLessonDao.getEnrollStudentLessons(student.getId(),
                    Lists.newArrayList(details(subTypeA).get(0).getId())).get(0);
            assertEquals(StudentLessonStatus.CONSUM.getStatus(), studentLesson.getStatus());
        }
        Map<String, Object> params = Collections.singletonMap("lessonId", lesson.getId());
        String records = "select user_id from lesson_consum_record where lesson_id = :lessonId";
        List<Long> users = jdbc.queryForList(records, params, Long.class);
        // Four records: one for the teacher and one for each of the three students.
        assertEquals(4, users.size());
        assertTrue(users.contains(teacher.getId()) && users.contains(students.get(2).getId()));
        Map<String, Object> log = jdbc.queryForMap("select uniq_key, execute_count from consum_task_log where id = :id",
                Collections.singletonMap("id", logId));
        assertEquals(key, log.get("uniq_key"));
        // The log holds the given key and an execute count of 1 after the first run.
        assertEquals(1, ((Number) log.get("execute_count")).intValue());

        // Run again with the same key once the other lesson is finished: only that one is consumed now.
        unfinished.setStatus(LessonStatus.FINISHED.getStatus());
        orgClassLessonDao.update(unfinished, "status");
        // A second run with the same key consumes the newly finished lesson. It leaves the first
        // lesson's records at 4, so nothing is written twice.
        lessonConsumRecordService.doConsum(key, past, end);
        assertEquals(4, jdbc.queryForList(records, params, Long.class).size());
        assertEquals(LessonStatus.CONSUMED.getStatus(), orgClassLessonDao.getById(unfinished.getId()).getStatus());
        // A missing end date is refused.
        assertThrows(BusinessException.class, () -> lessonConsumRecordService.doConsum(key, past, null));
    }

    @Test
    void teachingHoursAreReportedDailyInSumAndInDetail() {
        Date past = DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.DATE), -3000 - RANDOM.nextInt(3000));
        // Two lessons of 90 minutes, on past and past+7.
        List<OrgClassLesson> lessons = schedule(past, lessonReq(subTypeA, 2, "09:00", "10:30"));
        // The teacher commented on every student of the first lesson, which makes it a valid one.
        for (Student student : students) {
            TeacherStudentComment comment = new TeacherStudentComment();
            comment.setLessonId(lessons.get(0).getId());
            comment.setTeacherId(teacher.getId());
            comment.setStudentId(student.getId());
            comment.setCreateTime(new Date());
            teacherStudentCommentDao.save(comment);
        }
        // past+8 still covers the second lesson at past+7 09:00. The statistic job must run before
        // the report reads.
        Date end = DateUtils.addDays(past, 8);
        orgTeacherLessonService.techerLessonStatistic(past, end);

        LessonTeacherReportStatResult stat = orgTeacherLessonService.getTeacherLessonStat(teacher.getName(), past, end);
        assertEquals(1, stat.getRows().size());
        LessonTeacherReportStatRow row = stat.getRows().get(0);
        assertEquals(teacher.getId(), row.getTeacherId());
        // Two lessons, one invalid. 5400 is 90 minutes in seconds, one lesson's length, shown as
        // 1.50h in the summary.
        assertEquals(2, row.getLessonCount());
        assertEquals(1, row.getInvalidLessonCount());
        assertEquals(5400L, row.getLessonDuration());
        assertEquals("1.50h", stat.getSummary().getLessonDurationStr());
        // A teacher with no lessons gets null, not an empty result.
        assertNull(orgTeacherLessonService.getTeacherLessonStat(otherTeacher.getName(), past, end));

        LessonTeacherReportDetailResult detail = orgTeacherLessonService.getTeacherLessonDetail(teacher.getName(), past, end, new PageDto());
        assertEquals(2, detail.getSummary().getLessonCount());
        // The detail summary counts both lessons: 2 × 1.5 h = 3.00h.
        assertEquals("3.00h", detail.getSummary().getLessonDurationStr());
        // Index 1 holds the first lesson, so the detail rows list the later lesson first.
        LessonTeacherDetailReportRow first = detail.getRows().get(1);
        assertEquals(lessons.get(0).getId(), first.getLessonId());
        assertEquals("班" + tag, first.getClassName());
        assertEquals("阅读" + tag, first.getSubTypeName());
        assertEquals(room.getName(), first.getRoomName());
        // The interval is written as start~end in HH:mm.
        assertEquals("09:00~10:30", first.getInterval());
        assertEquals(3, first.getStudentCount());
        assertEquals(BizConf.FALSE.intValue(), first.getIsInvalid());
        // The uncommented later lesson is flagged invalid, and the commented one is not.
        assertEquals(BizConf.TRUE.intValue(), detail.getRows().get(0).getIsInvalid());
    }

    @Test
    void aStudentEvaluatesTheCoursesTeachersAndAssistantOnce() throws Exception {
        Student student = students.get(0);
        // The assistant is stored on the student, and the evaluation form later names them.
        student.setAssistantId(otherTeacher.getId());
        studentDao.update(student, "assistantId");
        // The student's enrolment id, read from his class lesson, keys the evaluation.
        EnrollStudentLesson enrolled = enrollStudentLessonDao.getClassStudentLesson(student.getId(), null, null).get(0);
        Long enrollId = enrolled.getEnrollId();
        // Before any lesson is scheduled, the evaluation is not open.
        assertThrows(BusinessException.class, () -> enrollCourseCommentService.getEnrollCourseComment(enrollId, courseId, student.getId()));
        schedule(day, lessonReq(subTypeA, 2, "09:00", "10:00"));

        StudentCourseCommentListDto form = enrollCourseCommentService.getEnrollCourseComment(enrollId, courseId, student.getId());
        assertEquals(courseName, form.getCourseName());
        assertEquals(otherTeacher.getName(), form.getAssistant().getTeacherName());
        // The form groups teachers by sub-type: sub-type A has the single scheduling teacher.
        CourseTeacherDetailDto subType = form.getTeachers().get(0);
        assertEquals(subTypeA, Long.valueOf(subType.getSubTypeId()));
        CourseTeacherDto teacherForm = subType.getTeachers().get(0);
        assertEquals(teacher.getName(), teacherForm.getTeacherName());
        assertEquals(1, subType.getTeachers().size());

        // Sets one teacher rating, one assistant rating, the satisfaction degree and a proposal,
        // then validates the form before saving.
        teacherForm.getComment().setInterest(5);
        form.getAssistant().getComment().setAttitude(4);
        form.setSatisifacationDegree(3);
        form.setProposal("多练口语");
        form.validate();
        enrollCourseCommentService.saveOrUpdateComment(student.getId(), form);

        StudentCourseCommentListDto saved = enrollCourseCommentService.getEnrollCourseComment(enrollId, courseId, student.getId());
        // Reading back returns the saved ratings and proposal.
        assertEquals(5, saved.getTeachers().get(0).getTeachers().get(0).getComment().getInterest());
        assertEquals(4, saved.getAssistant().getComment().getAttitude());
        assertEquals("多练口语", saved.getProposal());
        // A second save of the same form is refused, so a student evaluates only once.
        assertThrows(BusinessException.class, () -> enrollCourseCommentService.saveOrUpdateComment(student.getId(), form));

        SearchCommentForTeacherParams search = new SearchCommentForTeacherParams();
        search.setTeacherId(teacher.getId());
        // Searching by teacher finds the one comment, with the student and assistant names.
        List<SearchCommentForTeacherDto> found = enrollCourseCommentService.searchComments(search, new PageDto());
        assertEquals(1, found.size());
        assertEquals(student.getName(), found.get(0).getStudentName());
        assertEquals(5, found.get(0).getCommentForTeacher().getInterest());
        assertEquals(otherTeacher.getName(), found.get(0).getAssistantName());
        // A query matching no course returns an empty list, here with no page.
        search.setQuery("没有这门课" + tag);
        assertTrue(enrollCourseCommentService.searchComments(search, null).isEmpty());
    }

    @Test
    void anInsertedStudentQuitsOneLessonAndAClassStudentCannot() {
        // The second lesson and its slot, into which the late student is inserted.
        OrgClassLesson lesson = schedule(day, lessonReq(subTypeA, 2, "09:00", "10:00")).get(1);
        Long slot = details(subTypeA).get(1).getId();
        Student late = student("插班" + tag, school);
        enrol(late, 1, 0);
        Long enrolled = lessons(late).get(0).getId();
        classService.insertClass(enrolled, slot);
        // Four students now: the three class students and the inserted one.
        assertEquals(4, classLessonService.getLessonStudentList(lesson.getId(), null).size());

        // Quitting resets the enrolled lesson's class and slot ids to 0.
        classLessonService.quitLesson(lesson.getId(), late.getId());
        EnrollStudentLesson left = enrollStudentLessonDao.getById(enrolled);
        assertEquals(0L, left.getClassId());
        assertEquals(0L, left.getClassCourseDetailId());
        // The bought lesson is the student's again, unlocked, with its number.
        assertEquals(Lists.newArrayList(StudentLessonStatus.UN_LOCK.getStatus(), 1), Lists.newArrayList(left.getStatus(), left.getNumber()));
        assertEquals(3, classLessonService.getLessonStudentList(lesson.getId(), null).size());
        // Quitting twice is refused, and a class student cannot quit a single lesson.
        assertThrows(BusinessException.class, () -> classLessonService.quitLesson(lesson.getId(), late.getId()));
        assertThrows(BusinessException.class, () -> classLessonService.quitLesson(lesson.getId(), students.get(0).getId()));
    }

    @Test
    void eachCourseOfTheClassShowsItsScheduledLessons() {
        // One of sub-type A's two slots is scheduled; sub-type B has none.
        schedule(day, lessonReq(subTypeA, 1, "09:00", "10:00"));
        CourseDetailRespDto course = classLessonService.getCourseListInfo(classId).get(0);
        assertEquals(courseName, course.getName());
        Map<Long, CourseSubTypeDefaultDto> subTypes = course.getCourseSubTypes().stream()
                .collect(Collectors.toMap(CourseSubTypeDefaultDto::getId, s -> s));
        // Total counts the sub-type's slots, and scheduled counts those holding a lesson.
        assertEquals(2, subTypes.get(subTypeA).getTotalCount());
        assertEquals(1, subTypes.get(subTypeA).getScheduledCount());
        assertEquals(0, subTypes.get(subTypeB).getScheduledCount());

        Map<Long, CourseSubTypeDefaultDto> info = classLessonService.getClassCourseScheduleInfo(classId, courseId).stream()
                .collect(Collectors.toMap(CourseSubTypeDefaultDto::getId, s -> s));
        assertEquals(1, info.get(subTypeA).getScheduledCount());
        assertEquals(1, info.get(subTypeB).getTotalCount());
        // Negated ids match no course or class, so both lookups fail.
        assertThrows(BusinessException.class, () -> classLessonService.getClassCourseScheduleInfo(classId, -courseId));
        assertThrows(BusinessException.class, () -> classLessonService.getCourseListInfo(-classId));
    }

    @Test
    void lessonQueriesKeepToTheirRoomsLessonsTimesTeachersAndBatches() {
        List<OrgClassLesson> lessons = schedule(day, lessonReq(subTypeA, 2, "09:00", "10:30"));
        OrgClassLesson first = lessons.get(0);
        OrgClassLesson second = lessons.get(1);
        List<Long> courses = Lists.newArrayList(courseId);
        // Filtered by otherRoom, no sign-in lessons are found; filtered by lesson id, only that
        // lesson is returned.
        assertTrue(orgClassLessonDao.querySignInLessons(courses, Lists.newArrayList(otherRoom.getId()), null, null, null, null, null).isEmpty());
        assertEquals(Lists.newArrayList(first.getId()), orgClassLessonDao.querySignInLessons(courses, null, Lists.newArrayList(first.getId()),
                null, null, null, null).stream().map(OrgClassLesson::getId).collect(Collectors.toList()));

        // The first lesson is under way and not yet marked so; the second has ended.
        Date now = new Date();
        // The first lesson runs from one hour before now to one hour after, with its status still
        // untouched.
        first.setStartTime(new Date(now.getTime() - HOUR));
        first.setEndTime(new Date(now.getTime() + HOUR));
        // The second lesson ended two hours ago.
        second.setStartTime(new Date(now.getTime() - 3 * HOUR));
        second.setEndTime(new Date(now.getTime() - 2 * HOUR));
        orgClassLessonDao.update(first, "startTime", "endTime");
        orgClassLessonDao.update(second, "startTime", "endTime");
        // Among unstarted lesson ids at now, the running first lesson is listed and the ended
        // second is not.
        assertTrue(orgClassLessonDao.getUnstartLessonIds(now).contains(first.getId()));
        assertFalse(orgClassLessonDao.getUnstartLessonIds(now).contains(second.getId()));
        // More courses than one batch holds: each lesson comes once.
        List<Long> manyCourses = Lists.newArrayList(courseId);
        // 501 course ids in all: courseId plus −1 to −500.
        for (long i = 1; i <= 500; i++) {
            manyCourses.add(-i);
        }
        // Both lessons start after now − 4 h and are listed once under courseId. Only the second
        // appears as ended.
        assertEquals(2, orgClassLessonDao.querylessonsByStartTime(new Date(now.getTime() - 4 * HOUR), manyCourses).get(courseId).size());
        assertEquals(Lists.newArrayList(second.getId()), orgClassLessonDao.queryEndedlessons(manyCourses).get(courseId).stream()
                .map(OrgClassLesson::getId).collect(Collectors.toList()));

        // Class hours of two teachers of one course: the page count matches the rows, with a teacher filter too.
        OrgTeacherLesson helper = new OrgTeacherLesson();
        helper.setLessonId(first.getId());
        helper.setTeacherId(otherTeacher.getId());
        orgTeacherLessonDao.save(helper);
        List<Long> ids = Lists.newArrayList(first.getId(), second.getId());
        PageDto page = new PageDto();
        // Two rows, one per teacher, and the page count matches. Filtered by teacher, one row and
        // a count of 1.
        assertEquals(2, orgClassLessonDao.queryTeacherClassHourList(ids, null, page, true).size());
        assertEquals(2, page.getCount());
        assertEquals(1, orgClassLessonDao.queryTeacherClassHourList(ids, teacher.getId(), page, false).size());
        assertEquals(1, page.getCount());
    }
}
