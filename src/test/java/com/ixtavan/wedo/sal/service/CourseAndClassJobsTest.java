/*
 * Drives the subject, sub-type, course and class services end to end through a live context,
 * asserting on what each call returns and on the BusinessException it throws when an operation is
 * refused. Each test starts from the login done before it and reads fixtures and helpers from
 * JobsTestBase, such as tag, subjectId, subTypeA, courseId, clazz, joined and enrol. Where a test
 * needs a timetabled lesson, the local scheduled helper writes one through the lesson DAO and
 * links it to a class slot. Later steps in a test depend on the state left by earlier ones, so
 * steps should not be reordered.
 */
package com.ixtavan.wedo.sal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ClassStatus;
import com.ixtavan.wedo.common.enums.ClassStudentRecordType;
import com.ixtavan.wedo.common.enums.CourseStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.sal.dto.ClassStudentRecordDto;
import com.ixtavan.wedo.sal.dto.CourseAddReq;
import com.ixtavan.wedo.sal.dto.CourseListResp;
import com.ixtavan.wedo.sal.dto.CourseSubTypeListDto;
import com.ixtavan.wedo.sal.dto.SearchCourseResp;
import com.ixtavan.wedo.sal.dto.SubjectListDto;
import com.ixtavan.wedo.sal.dto.SubjectSearchResp;
import com.ixtavan.wedo.sal.dto.clazz.ClassAddDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassCourseListDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassListDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassScheduleRuleDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassStudentListDto;
import com.ixtavan.wedo.sal.dto.clazz.CourseDetailResp;
import com.ixtavan.wedo.sal.dto.clazz.EnrollStudentLessonResp;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassDto;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassResp;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subjects, sub-types, courses and classes through the start's context, as a caller: logged in as
 * a head of school. Enrolments and enrolled lessons, which the finance services will write, are made here through the DAOs.
 */
class CourseAndClassJobsTest extends JobsTestBase {

    /**
     * Used only by the join and quit history test, to read a student's class records.
     */
    @Autowired private ClassStudentRecordService classStudentRecordService;
    /**
     * Writes the timetabled lessons that scheduled links to slots, and checks that quitting
     * deleted one.
     */
    @Autowired private OrgClassLessonDao orgClassLessonDao;

    /**
     * JUnit runs this before every test method, so each test starts from its own fresh login and
     * fixture course.
     */
    @BeforeEach
    void logInAsHeadOfSchool() throws Exception {
        logInWithACourse();
    }

    /**
     * Creates a timetabled lesson whose start and end are offsets in milliseconds from now, then
     * points the given class course detail at it. Example: -7200000 and -3600000 give a lesson
     * from two hours ago to one hour ago, which counts as past; 3600000 and 7200000 give one from
     * one to two hours ahead. The clock is read separately for start and end, so the end may drift
     * a few milliseconds later.
     */
    private OrgClassLesson scheduled(Long detailId, long startOffset, long endOffset) {
        OrgClassLesson lesson = new OrgClassLesson();
        lesson.setStartTime(new Date(System.currentTimeMillis() + startOffset));
        lesson.setEndTime(new Date(System.currentTimeMillis() + endOffset));
        // Must come before the link below, because the slot takes this lesson's id, which is only
        // read after the save.
        orgClassLessonDao.save(lesson);
        // Re-read so that the update writes onto the stored row rather than onto a fresh object.
        ClassCourseDetail detail = classCourseDetailDao.getById(detailId);
        detail.setLessonId(lesson.getId());
        // Names only the lessonId field, so this update leaves the slot's other fields, such as
        // its lesson status, alone.
        classCourseDetailDao.update(detail, "lessonId");
        return lesson;
    }

    @Test
    void subjectsAreAddedListedEditedAndDeleted() {
        // The subject helper is expected to give a subject the code "C" plus its name, which the
        // next assertion reads back as the remark.
        String name = "数学" + tag;
        Long id = subject(name);
        assertEquals("C" + name, subjectService.getSubjectDetail(id).getRemark());
        // Refused because the name is taken, even though the code differs.
        assertThrows(BusinessException.class, () -> subjectService.addSubject(admin.getId(), name, "X" + tag));
        // Refused because the code is taken, even though the name is new: names and codes must
        // both be unique.
        assertThrows(BusinessException.class, () -> subjectService.addSubject(admin.getId(), "物理" + tag, "C" + name));

        List<SubjectListDto> found = subjectService.querySubject(name, new PageDto());
        assertEquals(1, found.size());
        assertEquals(0, found.get(0).getSubTypeCount());
        // The fixture subject starts with two sub-types, subTypeA and subTypeB.
        assertEquals(2, subjectService.querySubject("学科" + tag, new PageDto()).get(0).getSubTypeCount());
        // Fuzzy search also matches on the code, not just on the name.
        assertEquals(id, subjectService.fuzzyQuery("C" + name, new PageDto()).iterator().next().getId());
        assertTrue(subjectService.getAllSubjects().stream().anyMatch(s -> s.getId().equals(id)));
        assertTrue(subjectService.getIdAndNames().stream().anyMatch(s -> s.getName().equals(name)));

        List<SubjectSearchResp> subTypes = subjectService.search(subjectId, null, new PageDto());
        assertEquals(Sets.newHashSet(subTypeA, subTypeB), subTypes.stream().map(s -> s.getDetails().getId()).collect(Collectors.toSet()));
        assertEquals("学科" + tag, subTypes.get(0).getName());
        // Passing a sub-type narrows the fixture subject's result to that one sub-type.
        assertEquals(1, subjectService.search(subjectId, subTypeA, null).size());
        // Under a subject that does not own subTypeA, the same filter yields nothing.
        assertTrue(subjectService.search(id, subTypeA, null).isEmpty());

        subjectService.editSubject(id, "代数" + tag, "D" + tag);
        assertEquals("代数" + tag, subjectService.getSubjectDetail(id).getName());
        // Renaming onto another subject's name is refused, just as adding one is.
        assertThrows(BusinessException.class, () -> subjectService.editSubject(id, "学科" + tag, "E" + tag));

        // A subject with sub-types stays; an empty one goes.
        assertThrows(BusinessException.class, () -> subjectService.delSubject(subjectId));
        subjectService.delSubject(id);
        // Once deleted, a lookup of the id throws rather than returning null.
        assertThrows(BusinessException.class, () -> subjectService.getSubjectDetail(id));
    }

    @Test
    void subTypesAreAddedListedRenamedAndDeleted() {
        // The fixture subject already has a sub-type with this name, so adding it again is
        // refused.
        assertThrows(BusinessException.class, () -> courseSubTypeService.add(subjectId, "阅读" + tag));
        assertEquals(2, courseSubTypeService.getSubTypeList(subjectId).size());

        // A null id makes saveOrUpdate insert. The new id is then looked up by name, since this
        // call does not return it.
        courseSubTypeService.saveOrUpdate(null, "口语" + tag, subjectId);
        Long id = courseSubTypeDao.getSubTypeByName(subjectId, "口语" + tag).getId();
        List<CourseSubTypeListDto> found = courseSubTypeService.searchSubType(subjectId, new PageDto());
        assertEquals(3, found.size());
        // Sub-types are listed with their subject's code, "C" plus the subject name.
        assertEquals("C学科" + tag, found.get(0).getCode());
        assertEquals("学科" + tag, courseSubTypeService.getSubTypeDetail(id).getSubjectName());
        // Looking up subjects by name returns each one together with its sub-types, now three of
        // them.
        assertEquals(3, courseSubTypeService.getSubjects("学科" + tag).get(0).getSubTypes().size());

        // Saved again under its own name it stays; another sub-type's name is refused.
        courseSubTypeService.saveOrUpdate(id, "口语" + tag, subjectId);
        // Refused because the fixture already uses this name within the same subject.
        assertThrows(BusinessException.class, () -> courseSubTypeService.saveOrUpdate(id, "阅读" + tag, subjectId));
        // Renaming also works through the subject service, and the new name is read back below.
        subjectService.editSubType(id, "听力" + tag, subjectId);
        assertEquals("听力" + tag, courseSubTypeService.getSubTypeDetail(id).getName());

        // A sub-type that a course uses can be neither renamed nor deleted.
        assertThrows(BusinessException.class, () -> subjectService.editSubType(subTypeA, "新名" + tag, subjectId));
        // subTypeA is used by the fixture course, so neither operation is allowed on it while that
        // course exists.
        assertThrows(BusinessException.class, () -> courseSubTypeService.delSubType(subTypeA));
        courseSubTypeService.delSubType(id);
        assertThrows(BusinessException.class, () -> courseSubTypeService.getSubTypeDetail(id));
    }

    @Test
    void coursesAreSavedSearchedDisabledAndDeleted() {
        // Filters on name, subject and type, with a page object; the result carries the items as
        // content text.
        List<CourseListResp> found = courseService.searchCourseByParams(courseName, subjectId, null, CourseType.ONEvN.getType(), null, new PageDto());
        assertEquals(1, found.size());
        // Content lists each item as its sub-type name, "*" and its lesson count, joined by "、":
        // two lessons of 阅读 and one of 写作.
        assertEquals("阅读" + tag + "*2、写作" + tag + "*1", found.get(0).getContent());
        assertEquals(12.5, found.get(0).getPrice());
        assertEquals("学科" + tag, found.get(0).getSubjectName());
        // This three-argument overload returns only enabled courses, with structured item details
        // rather than text.
        List<SearchCourseResp> enabled = courseService.searchCourseByParams(courseName, CourseType.ONEvN.getType(), new PageDto());
        assertEquals(2, enabled.get(0).getDetails().get(0).getAmount());
        // With a null type, fuzzy search finds the fixture course by name.
        assertEquals(courseId, courseService.fuzzyQuery(courseName, null, null).iterator().next().getId());
        assertTrue(courseService.fuzzyQuery(courseName, CourseType.ONEvN.getType(), null).isEmpty());

        // A second course under an existing name is refused.
        CourseAddReq twin = courseReq(courseName, CourseType.ONEvN, "1", "1");
        assertThrows(BusinessException.class, () -> courseService.saveOrUpdate(twin));
        CourseAddReq empty = courseReq("空" + tag, CourseType.ONEvN, "1", "1");
        empty.setIndividual(Lists.newArrayList());
        // validate alone refuses a course with no items, without calling the service.
        assertThrows(BusinessException.class, empty::validate);

        // An edit renames, reprices and replaces the items.
        CourseAddReq edit = courseReq("新" + courseName, CourseType.ONEvN, "3", "1");
        // Setting the id turns saveOrUpdate from an insert into an update of the fixture course.
        edit.setId(courseId);
        edit.setPrice(20.0);
        edit.setIndividual(Lists.newArrayList(item(subTypeA, "3")));
        courseService.saveOrUpdate(edit);
        CourseDetailResp detail = courseService.getCourseDetail(courseId);
        assertEquals("新" + courseName, detail.getName());
        assertEquals(20.0, detail.getPrice());
        assertEquals("3", detail.getIndividual().iterator().next().getNumber());
        // One item remains after an edit that passes one, so the old items are replaced rather
        // than merged.
        assertEquals(1, detail.getIndividual().size());

        // Once disabled, the course drops out of the enabled-only search and out of fuzzy search.
        courseService.disableCourse(courseId, CourseStatus.DISABLE.getStauts());
        assertTrue(courseService.searchCourseByParams(courseName, null, new PageDto()).isEmpty());
        assertTrue(courseService.fuzzyQuery(courseName, null, null).isEmpty());
        // Deleting is allowed here even though the course was listed before, since it is disabled
        // first.
        courseService.delCourse(courseId);
        assertThrows(BusinessException.class, () -> courseService.getCourseDetail(courseId));
        // Its items went with it, so the sub-type it used is free.
        courseSubTypeService.delSubType(subTypeA);
    }

    @Test
    void oneToOneCoursesKeepAPricePerLessonAndNoCoursePrice() {
        // For a one-to-one course, the two numbers are prices per lesson, not lesson counts.
        Long id = course("一对一" + tag, CourseType.ONEvOne, "150.5", "99");
        // The price text is parsed as a number, so "99" comes back as "99.0", while the detail
        // below keeps the text "150.5".
        assertEquals("阅读" + tag + " ￥150.5/节、写作" + tag + " ￥99.0/节",
                courseService.searchCourseByParams("一对一" + tag, null, null, null, null, null).get(0).getContent());
        CourseDetailResp detail = courseService.getCourseDetail(id);
        // One-to-one courses are expected to have no course price, so it reads back as 0.0.
        assertEquals(0.0, detail.getPrice());
        assertEquals("150.5", detail.getIndividual().iterator().next().getNumber());
    }

    @Test
    void classesAreCreatedSearchedEditedAndDeleted() {
        String name = "班" + tag;
        // The second argument is the count limit, which comes back as 10 until the edit below.
        Long id = clazz(name, 10);
        // A new class is found with the un-scheduled status, and it has no students yet.
        ClassListDto found = classService.searchClass(name, CourseType.ONEvN.getType(), Sets.newHashSet(ClassStatus.UN_SCHEDULE.getStatus()), null, null, new PageDto()).get(0);
        assertEquals(CourseType.ONEvN.getType(), found.getClassType());
        assertEquals(school.getName(), found.getSchools().iterator().next().getName());
        assertEquals(courseName, found.getCourses().iterator().next().getName());
        assertEquals(0, found.getStudentCount());
        // One lesson slot per lesson of each item, numbered per item.
        List<ClassCourseDetail> details = classCourseDetailDao.getClassCourseDetailByClassId(id, courseId);
        // The fixture course has two lessons of one item and one of the other. That gives three
        // slots numbered 1, 2 and then 1 again.
        assertEquals(Lists.newArrayList(1, 2, 1), details.stream().map(ClassCourseDetail::getNumber).collect(Collectors.toList()));
        // Slots start un-scheduled, with no timetabled lesson.
        assertEquals(LessonStatus.UN_SCHEDULE.getStatus(), details.get(0).getLessonStatus());
        // The class request helper is expected to set this remark.
        assertEquals("备注", classService.getClassDetail(id).getRemark());
        assertEquals(id, classService.fuzzyQuery(name, null).get(0).getId());

        ClassAddDto blank = classReq(" ", 10, courseId);
        // A name that is only a space fails validate with IllegalArgumentException, not with a
        // BusinessException.
        assertThrows(IllegalArgumentException.class, blank::validate);
        Long oneToOne = course("一对一" + tag, CourseType.ONEvOne, "100", "100");
        // A class cannot mix a one-to-n course with a one-to-one course.
        assertThrows(BusinessException.class, () -> classService.saveOrUpdate(classReq("混" + tag, 10, courseId, oneToOne)));

        ClassAddDto edit = classReq("新" + name, 12, courseId);
        edit.setId(id);
        // The class type is set on the edit request before it is saved.
        edit.setClassType(CourseType.ONEvN.getType());
        classService.saveOrUpdate(edit);
        ClassListDto detail = classService.getClassDetail(id);
        assertEquals("新" + name, detail.getName());
        assertEquals(12, detail.getCountLimit());

        classService.delClass(id);
        assertThrows(BusinessException.class, () -> classService.getClassDetail(id));
        // Deleting a class also removes its slots.
        assertTrue(classCourseDetailDao.getClassCourseDetailByClassId(id, courseId).isEmpty());

        // With a student in it, a rename keeps the slots his lessons are in; a swapped course is refused.
        Long full = clazz("满" + tag, 10);
        // While the class has a student, the checks below cover which edits are still allowed.
        joined(full, "甲" + tag);
        List<Long> slots = detailIds(full);
        ClassAddDto rename = classReq("改" + tag, 10, courseId);
        rename.setId(full);
        rename.setClassType(CourseType.ONEvN.getType());
        classService.saveOrUpdate(rename);
        // The slot ids are unchanged, so the rename did not rebuild the slots the student's
        // lessons point to.
        assertEquals(slots, detailIds(full));
        // Replaces the course list with one holding a different course, taken from a throwaway
        // request.
        rename.setCourses(classReq("改" + tag, 10, course("另" + tag, CourseType.ONEvN, "1", "1")).getCourses());
        assertThrows(BusinessException.class, () -> classService.saveOrUpdate(rename));
        // So are an added course and a new count limit.
        rename.setCourses(classReq("改" + tag, 10, courseId, course("加" + tag, CourseType.ONEvN, "1", "1")).getCourses());
        assertThrows(BusinessException.class, () -> classService.saveOrUpdate(rename));
        rename.setCourses(classReq("改" + tag, 10, courseId).getCourses());
        rename.setCountLimit(12);
        // The course list is back to the original, so only the count limit change from 10 to 12
        // triggers this refusal.
        assertThrows(BusinessException.class, () -> classService.saveOrUpdate(rename));
    }

    @Test
    void studentsArePreviewedJoinedAndInsertedIntoAClass() throws Exception {
        Long classId = clazz("班" + tag, 10);
        Student student = student("学生" + tag, school);
        // Enrols the student with two lessons of the first item and one of the second, matching
        // the left counts asserted below.
        enrol(student, 2, 1);
        JoinClassDto preview = new JoinClassDto();
        preview.setId(classId);
        preview.setStudent(new IdAndNameDto(student.getId(), student.getName()));
        // joinClass is only a preview: it shows the class's lessons and the student's enrolments,
        // and joins no one.
        JoinClassResp resp = classService.joinClass(preview);
        assertEquals(student.getMobile(), resp.getStudent().getMobile());
        // The class course offers its three slots, two plus one.
        assertEquals(3, resp.getClassCourses().iterator().next().getLessons().size());
        assertEquals(Sets.newHashSet(2, 1), resp.getEnrollCoruses().iterator().next().getSubTypes().stream()
                .map(s -> s.getLeftLessons()).collect(Collectors.toSet()));

        // Choosing every slot uses up each enrolled lesson. Each lesson becomes locked to the
        // class as a normal join.
        classService.joinConfirm(joinReq(classId, student, detailIds(classId)));
        List<EnrollStudentLesson> lessons = lessons(student);
        assertTrue(lessons.stream().allMatch(l -> l.getStatus() == StudentLessonStatus.LOCK.getStatus() && classId.equals(l.getClassId())
                && l.getJoinType() == JoinLessonType.NORMAL.getStatus()));
        // Each enrolled lesson now points to a different slot of the class, and together they
        // cover all of them.
        assertEquals(Sets.newHashSet(detailIds(classId)), lessons.stream().map(EnrollStudentLesson::getClassCourseDetailId).collect(Collectors.toSet()));
        // The join time keeps its time of day.
        assertTrue(new Date().getTime() - lessons.get(0).getJoinTime().getTime() < 60000L, lessons.get(0).getJoinTime().toString());
        // The enrolment itself is locked to the class as well, which is what the by-class lookup
        // finds.
        assertEquals(classId, enrollCourseDao.getEnrollCourseByClassId(classId, BizConf.TRUE, null).get(0).getLockClassId());
        // The class now counts the one student.
        assertEquals(1, classService.getClassDetail(classId).getStudentCount());

        // A second student is put into one lesson of A.
        Student late = student("插班" + tag, school);
        // The late student holds a single lesson of the first item.
        enrol(late, 1, 0);
        EnrollStudentLesson lesson = lessons(late).get(0);
        // Lists the slots this lesson can go into: the two slots of its item, indexed 1 and 2.
        List<EnrollStudentLessonResp> open = classService.getClassLessons(classId, courseId, lesson.getId());
        assertEquals(Lists.newArrayList(1, 2), open.stream().map(EnrollStudentLessonResp::getIndex).collect(Collectors.toList()));
        // Puts the lesson into the second slot without a full join.
        classService.insertClass(lesson.getId(), open.get(1).getId());
        lesson = enrollStudentLessonDao.getById(lesson.getId());
        assertEquals(JoinLessonType.INSERT.getStatus(), lesson.getJoinType());
        assertEquals(open.get(1).getId(), lesson.getClassCourseDetailId());
        // An inserted student is counted in the class too.
        assertEquals(2, classService.getClassDetail(classId).getStudentCount());

        // An unscheduled class is not offered for picking.
        assertTrue(classService.getCoursesForOption(courseId, "班" + tag).isEmpty());
    }

    @Test
    void joiningRefusesWrongCoursesFullClassesConsumedLessonsAndTooFewLessons() throws Exception {
        // A count limit of 1, so the first join fills the class.
        Long classId = clazz("班" + tag, 1);
        Student student = student("学生" + tag, school);
        // One lesson of the first item and none of the second.
        enrol(student, 1, 0);
        // Three lessons chosen, one enrolled lesson of A left.
        assertThrows(BusinessException.class, () -> classService.joinConfirm(joinReq(classId, student, detailIds(classId).subList(0, 2))));
        // One slot matches the one lesson, so the join goes through and the class is now full.
        classService.joinConfirm(joinReq(classId, student, detailIds(classId).subList(0, 1)));

        JoinClassDto preview = new JoinClassDto();
        preview.setId(classId);
        Student other = student("旁人" + tag, school);
        preview.setStudent(new IdAndNameDto(other.getId(), other.getName()));
        // No enrolment in the class's course, then a full class.
        assertThrows(BusinessException.class, () -> classService.joinClass(preview));
        // Now enrolled, the student is still refused, this time because the class is full.
        enrol(other, 2, 1);
        assertThrows(BusinessException.class, () -> classService.joinClass(preview));
        // Inserting one lesson is refused for a full class too.
        assertThrows(BusinessException.class, () -> classService.insertClass(lessons(other).get(0).getId(), detailIds(classId).get(0)));

        // A second class with room to spare, so only the consumed slot can cause the refusal
        // below.
        Long second = clazz("二班" + tag, 5);
        ClassCourseDetail consumed = classCourseDetailDao.getById(detailIds(second).get(0));
        consumed.setLessonStatus(LessonStatus.CONSUMED.getStatus());
        // Marks one slot as already taught, which is enough to refuse a preview of joining.
        classCourseDetailDao.update(consumed, "lessonStatus");
        preview.setId(second);
        assertThrows(BusinessException.class, () -> classService.joinClass(preview));
        // A class with students cannot be deleted.
        assertThrows(BusinessException.class, () -> classService.delClass(classId));
    }

    @Test
    void aTrialLessonIsBookedOnceAndNotForAPastLesson() {
        // Trial bookings need no enrolment: preJoin takes a student id and a slot id.
        Long classId = clazz("班" + tag, 10);
        List<Long> details = detailIds(classId);
        Student student = student("试听" + tag, school);
        Student friend = student("同伴" + tag, school);
        classService.preJoin(student.getId(), details.get(0));
        // Another student can trial the same slot, which shows the limit is per student, not per
        // slot.
        classService.preJoin(friend.getId(), details.get(0));
        EnrollStudentLesson trial = lessons(student).get(0);
        assertEquals(JoinLessonType.PRE_AUDITION.getStatus(), trial.getJoinType());
        assertEquals(details.get(0), trial.getClassCourseDetailId());
        assertEquals(1, lessons(friend).size());
        // The same student booking the same slot again is refused.
        assertThrows(BusinessException.class, () -> classService.preJoin(student.getId(), details.get(0)));

        // The slot is linked to a lesson from two hours ago to one hour ago, so a trial of it is
        // refused.
        scheduled(details.get(1), -7200000L, -3600000L);
        assertThrows(BusinessException.class, () -> classService.preJoin(student.getId(), details.get(1)));
        // One to two hours ahead is still to come, so this trial is accepted.
        scheduled(details.get(2), 3600000L, 7200000L);
        classService.preJoin(student.getId(), details.get(2));
        assertEquals(2, lessons(student).size());
    }

    @Test
    void aStudentQuitsAClassWholeOrByEnrolment() {
        Long classId = clazz("班" + tag, 10);
        // The student is joined through the base helper, which gives him an enrolment locked to
        // this class.
        Student first = joined(classId, "甲" + tag);
        // His enrolment also holds another course, locked to another class, which keeps him.
        Long other = clazz("戊" + tag, 10);
        EnrollCourse held = enrollCourseDao.getEnrollCourseByClassId(classId, BizConf.TRUE, null).get(0);
        // A null id makes save insert a copy of the enrolment rather than overwrite it, with its
        // own course and lock.
        held.setId(null);
        held.setCourseId(course("另" + tag, CourseType.ONEvN, "1", "1"));
        // The copy is locked to the other class, and that class goes on counting him after he
        // quits this one.
        held.setLockClassId(other);
        enrollCourseDao.save(held);
        Student second = joined(classId, "乙" + tag);
        // The two-argument quit takes him out of this class altogether.
        classService.quitClass(first.getId(), classId);
        // His lessons are unlinked (class id 0) and unlocked, ready for another class.
        assertTrue(lessons(first).stream().allMatch(l -> l.getClassId() == 0 && l.getStatus() == StudentLessonStatus.UN_LOCK.getStatus()));
        assertEquals(1, classService.getClassDetail(classId).getStudentCount());
        assertEquals(1, classService.getClassDetail(other).getStudentCount());
        // He is no longer in the class, so a second quit is refused.
        assertThrows(BusinessException.class, () -> classService.quitClass(first.getId(), classId));

        // A lesson of another enrolment of his, put into the class, stays there.
        EnrollStudentLesson lesson = lessons(second).get(0);
        enrol(second, 1, 0);
        // The new enrolment's lesson is the one not yet in any class.
        EnrollStudentLesson extra = lessons(second).stream().filter(l -> l.getClassId() == 0).findFirst().get();
        classService.insertClass(extra.getId(), detailIds(classId).get(0));
        // This four-argument quit takes out only the lessons of the given enrolment and course.
        classService.quitClass(second.getId(), classId, lesson.getEnrollId(), courseId);
        assertTrue(lessons(second).stream().allMatch(l -> l.getClassId() == 0 || l.getId().equals(extra.getId())));
        // The inserted lesson belongs to the other enrolment, so it stays in the class and he is
        // still counted.
        assertEquals(classId, enrollStudentLessonDao.getById(extra.getId()).getClassId());
        assertEquals(1, classService.getClassDetail(classId).getStudentCount());
    }

    @Test
    void theLastStudentToQuitTakesTheClassScheduleWithHim() {
        Long classId = clazz("班" + tag, 10);
        Student student = joined(classId, "甲" + tag);
        Long detailId = detailIds(classId).get(0);
        // One to two hours ahead, so the lesson has not yet taken place when the class empties.
        OrgClassLesson lesson = scheduled(detailId, 3600000L, 7200000L);
        classService.quitClass(student.getId(), classId);
        // When the only student quits, the timetabled lesson is deleted and the slot's link is
        // reset to 0.
        assertNull(orgClassLessonDao.getById(lesson.getId()));
        assertEquals(0L, classCourseDetailDao.getById(detailId).getLessonId());
    }

    @Test
    void rosterAndJoinQuitHistoryOfAStudent() {
        Long classId = clazz("班" + tag, 10);
        Student student = joined(classId, "甲" + tag);
        // The roster shows each student's mobile number and school.
        List<ClassStudentListDto> roster = classService.getClassStudentList(classId, null, null);
        assertEquals(1, roster.size());
        assertEquals(student.getMobile(), roster.get(0).getMobile());
        assertEquals(school.getName(), roster.get(0).getSchoolName());

        // Fetched while the student is still in the class, before the quit below.
        Long enrollCourseId = enrollCourseDao.getEnrollCourseByClassId(classId, BizConf.TRUE, null).get(0).getId();
        classService.quitClass(student.getId(), classId);
        assertTrue(classService.getClassStudentList(classId, null, null).isEmpty());
        List<ClassStudentRecordDto> history = classStudentRecordService.getStudentClassRecord(student.getId(), enrollCourseId, new PageDto());
        // The history lists the join first and then the quit.
        assertEquals(Lists.newArrayList(ClassStudentRecordType.JOIN_CLASS.getLabel(), ClassStudentRecordType.QUIT_CLASS.getLabel()),
                history.stream().map(ClassStudentRecordDto::getTypeStr).collect(Collectors.toList()));
        assertEquals("班" + tag, history.get(0).getClassName());
        // The quit record names the logged-in head of school as its creator.
        assertEquals(admin.getName(), history.get(1).getCreatorName());
    }

    @Test
    void scheduleRuleIsSavedAndTheClassAppliesForScheduling() throws Exception {
        Long classId = clazz("班" + tag, 10);
        ClassScheduleRuleDto rule = classService.getClassTeacherScheduleRule(classId);
        // The rule holds one entry per course of the class, and one item per course item, each
        // without a teacher at first.
        ClassCourseListDto course = rule.getDefaultTeachers().get(0);
        assertEquals(courseName, course.getCourseName());
        assertEquals(2, course.getItems().size());
        assertNull(course.getItems().get(0).getTeacherId());
        // Saved without a room, the rule comes back without a school.
        course.getItems().get(0).setTeacherId(admin.getId());
        classService.saveScheduleRule(rule);
        // With no room set, the saved rule has no school.
        assertNull(classService.getClassTeacherScheduleRule(classId).getSchoolId());

        RoomDetail room = room("教室" + tag);
        // The school is taken from the room, so once a room is set the rule comes back with the
        // room's school.
        rule.setRoomId(room.getId());
        // The teacher is set again before this second save.
        course.getItems().get(0).setTeacherId(admin.getId());
        classService.saveScheduleRule(rule);
        rule = classService.getClassTeacherScheduleRule(classId);
        assertEquals(school.getId(), rule.getSchoolId());
        assertEquals(admin.getName(), rule.getDefaultTeachers().get(0).getItems().get(0).getTeacherName());

        // A small or big class needs three students.
        joined(classId, "甲" + tag);
        joined(classId, "乙" + tag);
        // Two students are too few to apply for scheduling.
        assertThrows(BusinessException.class, () -> classService.applySchdule(classId));
        joined(classId, "丙" + tag);
        // A third student meets the minimum, and the apply goes through.
        classService.applySchdule(classId);
        ClassListDto applied = classService.getClassDetail(classId);
        assertEquals(ClassStatus.READY_SCHEDULE.getStatus(), applied.getStatus());
        // After applying, the class code is four digits, "0101", the course type label and four
        // more digits.
        assertTrue(applied.getCode().matches("\\d{4}0101" + CourseType.ONEvN.getLabel() + "\\d{4}"), applied.getCode());
        // Having applied, the class is now offered for picking, unlike the unscheduled class in
        // the join test.
        assertEquals(classId, classService.getCoursesForOption(courseId, "班" + tag).get(0).getId());
        // Fuzzy search finds the class by its new code when filtered to the ready-to-schedule
        // status.
        assertFalse(classService.fuzzyQuery(applied.getCode(), Sets.newHashSet(ClassStatus.READY_SCHEDULE.getStatus())).isEmpty());
    }
}
