/*
 * Schedules class lessons and reads them back. It creates a run of dated lessons for one course
 * sub-type of a class, edits or soft-deletes them, and serves detail, timetable, conflict, student
 * and dropdown views. Each write touches three linked tables: class lessons, per-lesson teacher
 * rows and per-lesson occupancy (conflict) rows. Writes that add, move or remove lessons then call
 * resetLessonNumber, which renumbers the sub-type's lessons and pushes numbers, lesson ids and
 * times into the class course detail rows. Reads batch-load classes, courses, sub-types, rooms,
 * schools and teachers into id-keyed maps, with a placeholder name when a lookup misses. The
 * mutating methods run in a transaction that rolls back on any exception.
 */
package com.ixtavan.wedo.sal.schedule.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.consants.DataStatus;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.ClassStatus;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.enums.schedule.DropdownListType;
import com.ixtavan.wedo.common.enums.schedule.LessonConflictEnum;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.IdAndNameRemarkDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.dao.impl.course.ClassCourse;
import com.ixtavan.wedo.dal.edu.dto.ClassCourseDetailDto;
import com.ixtavan.wedo.dal.edu.po.Class;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.edu.po.CourseDetail;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgLessonConflictDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgLessonConflict;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.RoomDetailDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.schedule.dto.LessonTime;
import com.ixtavan.wedo.sal.schedule.dto.TimeStamp;
import com.ixtavan.wedo.sal.schedule.dto.request.AddCourseLessonRequestDto;
import com.ixtavan.wedo.sal.schedule.dto.request.EditClassLessonDto;
import com.ixtavan.wedo.sal.schedule.dto.request.TimeTableDropListReq;
import com.ixtavan.wedo.sal.schedule.dto.response.CourseDetailRespDto;
import com.ixtavan.wedo.sal.schedule.dto.response.CourseSubTypeDefaultDto;
import com.ixtavan.wedo.sal.schedule.dto.response.DropDownListRespDto;
import com.ixtavan.wedo.sal.schedule.dto.response.FreeTimeTableDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonBaseInfoDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonConflictInfoDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonConflictRespDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonResponseDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonStudentListDto;
import com.ixtavan.wedo.sal.schedule.dto.response.SchoolAndRoomRelateDto;
import com.ixtavan.wedo.sal.schedule.service.ClassLessonService;
import com.ixtavan.wedo.sal.schedule.service.OrgLessonConflictService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class ClassLessonServiceImpl implements ClassLessonService {

    private static final Logger log = LoggerFactory.getLogger(ClassLessonServiceImpl.class);

    /**
     * Placeholder shown when a sub-type name cannot be resolved in the lesson list view. The other
     * lookup misses in this class write the same literal inline.
     */
    private static final String DEFAULT_ROOM_OR_TEACHER_NAME = "未设置";

    @Autowired
    private OrgClassLessonDao orgClassLessonDao;

    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;

    /**
     * Writes occupancy rows (save, time or room update, delete by lesson). Conflict queries and
     * bulk status updates go straight through orgLessonConflictDao instead.
     */
    @Autowired
    private OrgLessonConflictService orgLessonConflictService;

    @Autowired
    private StudentDao studentDao;

    @Autowired
    private SchoolDao schoolDao;

    @Autowired
    private ClassDao classDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private CourseDao courseDao;

    @Autowired
    private RoomDetailDao roomDetailDao;

    @Autowired
    private ClassCourseDao classCourseDao;

    @Autowired
    private CourseDetailDao courseDetailDao;

    /**
     * Queries occupancy rows to find overlapping teacher or room bookings, and marks them deleted
     * together with their lessons.
     */
    @Autowired
    private OrgLessonConflictDao orgLessonConflictDao;

    @Autowired
    private CourseSubTypeDao courseSubTypeDao;

    /**
     * Reads and writes the per-class course detail rows, which link a scheduled lesson (lessonId,
     * number, times, lesson status) to a class/course/sub-type slot. The remaining-lesson counts
     * checked before scheduling come from here.
     */
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;

    /**
     * Student enrolments keyed by class course detail id. They feed the student list, head counts,
     * quitting a lesson and lookups from student to lesson.
     */
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;

    /**
     * Order matters: validate the class and remaining capacity, save all lessons, renumber the
     * whole sub-type, then write teacher rows and one occupancy row per teacher for each new
     * lesson. A failure at any step rolls back the lessons already saved.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void addClassLesson(Date startDay, Date endDay, AddCourseLessonRequestDto dto) {
        // Preconditions throws IllegalArgumentException for a null start day, a null dto or a
        // missing or non-positive course id, before anything is read or written.
        Preconditions.checkArgument(startDay != null, "start day can not be null");
        Preconditions.checkArgument(dto != null, "class lessons param is illegal");
        Preconditions.checkArgument(dto.getCourseId() != null && dto.getCourseId() > 0, "courseId is illegal");
        // The repeat unit in the request turns the start day, repeat count or range and the chosen
        // week days or calendar days into the list of dates. Its size is the number of lessons to
        // create.
        List<Calendar> calens = dto.getRepeatUnit().getAvaliableDays(
                startDay, dto.getRepeatCount(), dto.getRepeatRange(), dto.getWeekDays(), dto.getCalendarDays());
        // Start and end are times of day. LessonTime joins each of them with a calendar date to
        // give the concrete start and end of each lesson.
        TimeStamp startTime = TimeStamp.parse(dto.getStartTime());
        TimeStamp endTime = TimeStamp.parse(dto.getEndTime());
        OrgClassLesson lesson = null;
        List<OrgClassLesson> lessons = Lists.newArrayList();
        List<OrgLessonConflict> lessonConflicts = Lists.newArrayList();
        // Provisional numbers 1..n for the new lessons only. resetLessonNumber later replaces them
        // with positions among all of the sub-type's lessons.
        int index = 1;
        // The course has to exist, because its subjectId is copied onto every lesson below.
        Course course = courseDao.getById(dto.getCourseId());
        // Runs before any lesson is built, so a locked, finished or unrequested class, or a
        // request for more lessons than remain, is rejected with nothing written.
        addBefore(dto.getClassId(), dto.getCourseId(), dto.getSubTypeId(), calens.size());
        for (Calendar cal : calens) {
            LessonTime lessonTime = new LessonTime(cal, startTime, endTime);
            lesson = new OrgClassLesson();
            lesson.setStartTime(lessonTime.getStartTime());
            lesson.setEndTime(lessonTime.getEndTime());
            lesson.setCourseId(dto.getCourseId());
            lesson.setCreateTime(new Date());
            lesson.setDelStatus(DataStatus.NORMAL.getValue());
            // A missing room is stored as 0 rather than null. The same 0 goes into the occupancy
            // rows, so room conflict queries see these lessons as sharing room 0.
            lesson.setRoomId(dto.getRoomId() != null ? dto.getRoomId().longValue() : 0L);
            lesson.setUpdateTime(new Date());
            lesson.setNumber(index);
            lesson.setSubTypeId(dto.getSubTypeId());
            lesson.setSubjectId(course.getSubjectId());
            lesson.setClassId(dto.getClassId());
            // Stored in whole minutes, for example 09:00 to 10:30 gives 90.
            lesson.setDuration(getDuration(lessonTime.getStartTime(), lessonTime.getEndTime()));
            lessons.add(lesson);
            index++;
        }
        log.info("save {} lessons into db,params:{}", lessons.size(), dto);
        // The loop below reads each lesson's id for its teacher and occupancy rows, so the lessons
        // need their ids once this save returns.
        orgClassLessonDao.saveAll(lessons);

        Set<Long> roomIds = Sets.newHashSet();
        roomIds.add(dto.getRoomId() != null ? dto.getRoomId().longValue() : 0L);
        // Runs after the save so the new lessons are numbered together with the existing ones and
        // their detail rows receive the new lesson ids and times.
        resetLessonNumber(dto.getClassId(), dto.getCourseId(), dto.getSubTypeId());
        //保存老师课表
        for (OrgClassLesson classLesson : lessons) {
            Set<Long> teacherIds = Sets.newHashSet();
            // Teacher rows are written only for a positive teacher id. With no teacher the lesson
            // still gets an occupancy row, with teacher id 0.
            if (dto.getTeacherId() != null && dto.getTeacherId() > 0) {
                teacherIds.add(dto.getTeacherId());
                List<OrgTeacherLesson> saveLessonTeachers = Lists.newArrayList();
                OrgTeacherLesson teacherLesson = null;
                // Looked up again for every lesson. An id that matches no user gives no teacher
                // row, but the occupancy row below still carries the requested teacher id.
                List<User> users = userDao.getByIds(teacherIds);
                for (User teacher : users) {
                    Long teacherId = teacher.getId();
                    String teacherName = teacher.getName();
                    teacherLesson = new OrgTeacherLesson();
                    teacherLesson.setCreateTime(new Date());
                    // Each teacher row copies the lesson's id, class, course, sub-type and times,
                    // so teacher timetable queries need no join back to the lesson.
                    teacherLesson.setLessonId(classLesson.getId());
                    teacherLesson.setTeacherId(teacherId);
                    teacherLesson.setClassId(dto.getClassId());
                    teacherLesson.setCourseId(dto.getCourseId());
                    teacherLesson.setSubTypeId(dto.getSubTypeId());
                    teacherLesson.setStartTime(classLesson.getStartTime());
                    teacherLesson.setEndTime(classLesson.getEndTime());
                    teacherLesson.setTeacherName(teacherName);
                    saveLessonTeachers.add(teacherLesson);
                }
                orgTeacherLessonDao.saveAll(saveLessonTeachers);
            }
            //保存老师和教室占用信息
            OrgLessonConflict conflict = new OrgLessonConflict();
            conflict.setLessonId(classLesson.getId());
            conflict.setRoomId(classLesson.getRoomId() == null ? 0 : classLesson.getRoomId());
            conflict.setStartTime(classLesson.getStartTime());
            conflict.setEndTime(classLesson.getEndTime());
            conflict.setClassId(dto.getClassId());
            conflict.setTeacherId(dto.getTeacherId());
            // With several teacher ids, the first id goes on the original row and every further id
            // goes on a clone, giving one row per teacher. With one or none, a single row carries
            // the request's teacher id, or 0 when it is null.
            if (teacherIds.size() > 1) {
                int i = 1;
                Iterator<Long> teacherIt = teacherIds.iterator();
                while (teacherIt.hasNext()) {
                    if (i > 1) {
                        try {
                            // cloneBean copies the row through its bean properties. Any reflection
                            // failure is rethrown unchecked, and the transaction rolls back.
                            OrgLessonConflict cloneConflict = (OrgLessonConflict) BeanUtils.cloneBean(conflict);
                            cloneConflict.setTeacherId(teacherIt.next());
                            lessonConflicts.add(cloneConflict);
                        } catch (Exception e) {
                            throw new RuntimeException("clone bean error:", e);
                        }
                    } else {
                        conflict.setTeacherId(teacherIt.next());
                        lessonConflicts.add(conflict);
                    }
                    i++;
                }
            } else {
                conflict.setTeacherId(dto.getTeacherId() == null ? 0 : dto.getTeacherId());
                lessonConflicts.add(conflict);
            }
        }
        // Every lesson's occupancy rows are saved in one call after the loop, so none are written
        // if building any of them fails.
        orgLessonConflictService.saveOrgLessonConflicts(lessonConflicts);
    }

    /**
     * Whole minutes between the two instants. Integer division drops leftover seconds (10 min 59 s
     * gives 10), and the result is negative when end precedes start.
     */
    long getDuration(Date startTime, Date endTime) {
        return (endTime.getTime() - startTime.getTime()) / (60 * 1000);
    }

    /**
     * Gate run before scheduling. It checks the class status, moving a ready class to
     * in-scheduling, then checks that the sub-type still has at least lessonCount unscheduled
     * lessons. A class id that matches no class skips the status check but still goes through the
     * capacity check.
     */
    void addBefore(Long classId, Long courseId, Long subTypeId, int lessonCount) {
        Class clazz = classDao.getById(classId);
        if (clazz != null) {
            int status = clazz.getStatus();
            // Not yet requested, finished and locked classes are rejected. Only READY_SCHEDULE
            // changes state. Any other status, such as one already scheduling, passes unchanged.
            if (status == ClassStatus.UN_SCHEDULE.getStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未申请排课的班级不能排课");
            } else if (status == ClassStatus.READY_SCHEDULE.getStatus()) {
                clazz.setStatus(ClassStatus.SCHDULEING.getStatus());
                clazz.setUpdateTime(new Date());
                // Only status and updateTime are written, so other class columns are not touched
                // by this partial update.
                classDao.update(clazz, "status", "updateTime");
            } else if (status == ClassStatus.FINISHED.getStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已结课的班级不能再排课");
            } else if (status == ClassStatus.LOCKED.getStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已锁定的班级不能再排课");
            }
        }
        // The result is nested by course id and then sub-type id. Only the requested pair is asked
        // for, so a missing key means the class has no such course or sub-type.
        Map<Long, Map<Long, ClassCourseDetailDto>> data = classCourseDetailDao.getClassDetailScheduleInfo(classId, Sets.newHashSet(courseId),
                Sets.newHashSet(subTypeId));
        if (data.containsKey(courseId)) {
            Map<Long, ClassCourseDetailDto> subMap = data.get(courseId);
            if (subMap.containsKey(subTypeId)) {
                ClassCourseDetailDto dto = subMap.get(subTypeId);
                int totalLesson = dto.getTotalLessons();
                int unScheduleLesson = dto.getUnScheduledLesson();
                int scheduleLesson = dto.getScheduledLessons();
                // Example: 20 total lessons with 15 scheduled leave 5 unscheduled. Asking for 6
                // throws with those numbers in the message, and asking for exactly 5 passes.
                if (lessonCount > unScheduleLesson) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级该单项共【" + totalLesson + "】节课,已排【"
                            + scheduleLesson + "】节课，剩余【" + unScheduleLesson + "】节课未排，预期排课【" + lessonCount + "】节，大于剩余未排课节");
                }
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级不存在这个单项的课程");
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级不存在这个课程");
        }
    }

    /**
     * Renumbers the lessons of one class/course/sub-type from 1 in the order queryLessons returns
     * them, then writes each new number and the lesson's id and times into the matching detail
     * row. A consumed lesson whose number already equals its position keeps it and is not
     * rewritten. Callers run this after any add, delete or time change.
     */
    private void resetLessonNumber(Long classId, Long courseId, Long subTypeId) {
        List<OrgClassLesson> lessons = orgClassLessonDao.queryLessons(classId, courseId, subTypeId);
        if (CollectionUtils.isNotEmpty(lessons)) {
            int index = 1;
            List<Map<String, Number>> params = Lists.newArrayList();
            List<Map<String, Object>> details = Lists.newArrayList();
            for (OrgClassLesson lesson : lessons) {
                // Example: consumed #1, then lessons numbered 3 and 2 in return order. The first
                // is skipped and the counter moves to 2, then the others become 2 and 3. A
                // consumed lesson out of position is renumbered like any other.
                if (lesson.getStatus() == LessonStatus.CONSUMED.getStatus() && index == lesson.getNumber().intValue()) {
                    index++;
                    continue;
                }
                Map<String, Number> param = Maps.newHashMap();
                param.put("id", lesson.getId());
                // The counter, not the lesson's stored number, is written, so gaps left by deleted
                // lessons close up.
                param.put("number", index);
                params.add(param);

                Map<String, Object> detail = Maps.newHashMap();
                //修改对应零时课表
                detail.put("number", index);
                detail.put("classId", classId);
                detail.put("courseId", courseId);
                detail.put("subTypeId", subTypeId);
                detail.put("lessonId", lesson.getId());
                detail.put("startTime", lesson.getStartTime());
                detail.put("endTime", lesson.getEndTime());
                // Every rewritten lesson's detail row is set to UN_START, whatever it held before.
                // Consumed lessons that kept their number never reach this line.
                detail.put("lessonStatus", LessonStatus.UN_START.getStatus());
                details.add(detail);
                index++;
            }
            if (CollectionUtils.isNotEmpty(params)) {
                @SuppressWarnings("unchecked")
                Map<String, Number>[] arrays = new Map[params.size()];
                int offset = 0;
                for (Map<String, Number> sub : params) {
                    arrays[offset] = sub;
                    offset++;
                }
                // Lesson numbers are updated first, then the detail rows below. Both happen inside
                // the caller's transaction.
                orgClassLessonDao.batchUpdateLessonNumber(arrays);
            }
            if (CollectionUtils.isNotEmpty(details)) {
                @SuppressWarnings("unchecked")
                Map<String, Object>[] arrays = new Map[details.size()];
                int offset = 0;
                for (Map<String, Object> sub : details) {
                    arrays[offset] = sub;
                    offset++;
                }
                classCourseDetailDao.cascacheLesson(arrays);
            }
        }

    }

    /**
     * Formats the day as month and day, then a space, a week-day prefix and DateUtil's week-day
     * name for the date. The time of day is not included.
     */
    String getLessonStartTime(Date date) {
        StringBuffer sb = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日");
        String time = sdf.format(date);
        String weekDay = DateUtil.getChineseWeekDay(date);
        sb.append(time).append(" ").append("星期").append(weekDay);
        return sb.toString();
    }

    /**
     * Short lessons are shown in whole minutes. Lessons over 60 minutes are shown in hours with
     * one decimal using HALF_DOWN. Examples: 60 min stays in minutes, 90 gives 1.5, 100 gives 1.7,
     * and 63 (1.05) rounds down to 1.0.
     */
    String calculateDuration(Date startTime, Date endTime) {
        long interval = (endTime.getTime() - startTime.getTime()) / (60 * 1000);
        String duration = "";
        if (interval > 60) {
            BigDecimal bg1 = new BigDecimal(interval);
            BigDecimal bg2 = new BigDecimal(60);
            duration = bg1.divide(bg2, 1, RoundingMode.HALF_DOWN).toString() + "小时";
        } else {
            duration = interval + "分钟";
        }
        return duration;
    }

    /**
     * Builds the detail view of one lesson from its class, course, optional room and school, and
     * its teacher rows. A missing lesson or a soft-deleted one raises NOT_EXISTS_OR_DELETED.
     */
    @Override
    public LessonBaseInfoDto getLessonDetail(Long lessonId) {
        OrgClassLesson classLesson = orgClassLessonDao.getById(lessonId);
        LessonBaseInfoDto result = null;
        if (classLesson != null && classLesson.getDelStatus().intValue() == DeleteStatus.NORMAL.getValue()) {
            result = new LessonBaseInfoDto();
            // Only id and name are requested. The class and course must exist, because their names
            // are read unconditionally.
            Class clazz = classDao.getById(classLesson.getClassId(), "id", "name");
            Course course = courseDao.getById(classLesson.getCourseId(), "id", "name");
            RoomDetail room = roomDetailDao.getById(classLesson.getRoomId(), "id", "name", "schoolId");
            result.setClassId(classLesson.getClassId());
            result.setClassName(clazz.getName());
            result.setCourseId(classLesson.getCourseId());
            result.setCourseName(course.getName());
            // Duration is text from calculateDuration, while start and end go out as epoch
            // milliseconds.
            result.setDuration(calculateDuration(classLesson.getStartTime(), classLesson.getEndTime()));
            result.setEndTime(classLesson.getEndTime().getTime());
            result.setIndex(classLesson.getNumber());
            result.setLessonId(lessonId);
            // Room and school fields are filled only when the room id resolves, so a lesson stored
            // with room 0 has no room or school in the result.
            if (room != null) {
                result.setRoomId(classLesson.getRoomId());
                result.setRoomName(room.getName());
                School school = schoolDao.getById(room.getSchoolId(), "id", "name");
                result.setSchoolId(school.getId());
                result.setSchoolName(school.getName());
            }
            result.setStartTime(classLesson.getStartTime().getTime());
            List<OrgTeacherLesson> teachers = orgTeacherLessonDao.getByLessonId(lessonId);
            result.setTeachers(getTeachers(teachers));
        } else {
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "课节不存在或已被删除");
        }

        return result;
    }

    /**
     * Appends each teacher name followed by a comma, so two teachers give "A,B," with a trailing
     * comma. Null or empty input gives an empty string.
     */
    String getTecherNames(List<OrgTeacherLesson> teachers) {
        StringBuffer sb = new StringBuffer();
        if (CollectionUtils.isNotEmpty(teachers)) {
            for (OrgTeacherLesson teacher : teachers) {
                sb.append(teacher.getTeacherName()).append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Lists the students enrolled for a lesson, one page at a time. The lesson is mapped to its
     * class course detail rows, and the first row's id is used as the key for the paged enrolment
     * query.
     */
    @Override
    public List<LessonStudentListDto> getLessonStudentList(Long lessonId, PageDto pageDto) {
        List<ClassCourseDetail> studentLessons = classCourseDetailDao.getClassCoruseDetailByLessonIds(Sets.newHashSet(lessonId));
        List<LessonStudentListDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(studentLessons)) {
            Long classCourseId = studentLessons.get(0).getId();
            List<EnrollStudentLesson> lessons = enrollStudentLessonDao.getEnrollStudentLessonByPagination(classCourseId, pageDto);
            // An empty result from the student id extraction ends the method with an empty list.
            Set<Long> studentIds = BaseUtils.getPropertiesList(lessons, "studentId");
            if (CollectionUtils.isNotEmpty(studentIds)) {
                Map<Long, Student> cache = getAndCacheStudent(studentIds);
                LessonStudentListDto item = null;
                for (EnrollStudentLesson lesson : lessons) {
                    Long studentId = lesson.getStudentId();
                    // Enrolments whose student no longer resolves are skipped, so a page can hold
                    // fewer entries than the page size.
                    if (cache.containsKey(studentId)) {
                        Student student = cache.get(studentId);
                        item = new LessonStudentListDto();
                        Integer gender = student.getGender();
                        // Gender codes unknown to GenderType fall back to a fixed label instead of
                        // failing.
                        if (GenderType.contains(gender)) {
                            item.setGender(GenderType.get(student.getGender()).getLabel());
                        } else {
                            item.setGender("未知");
                        }
                        item.setId(student.getId());
                        item.setMobile(student.getMobile());
                        item.setStudentLessonId(lesson.getId());
                        item.setName(student.getName());
                        item.setStudentStatus(lesson.getStatus());
                        // Status and join type are returned both as codes and as their enum
                        // labels.
                        item.setStudentStatusStr(StudentLessonStatus.get(lesson.getStatus()).getLabel());
                        item.setJoinType(lesson.getJoinType());
                        item.setJoinTypeStr(JoinLessonType.get(lesson.getJoinType()).getLabel());
                        result.add(item);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Loads the students by id and keys them by id. An empty or missing result gives an empty map,
     * so callers can look up without null checks.
     */
    Map<Long, Student> getAndCacheStudent(Collection<Long> studentIds) {
        List<Student> students = studentDao.getByIds(studentIds);
        Map<Long, Student> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(students)) {
            cache = BaseUtils.listToMap(students, "id");
        }
        return cache;
    }

    /**
     * Takes one student off a lesson by removing the enrolments on every detail row linked to the
     * lesson. If no detail row links to the lesson, the method returns without doing anything.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void quitLesson(Long lessonId, Long studentId) {
        List<ClassCourseDetail> classCourseDetails = classCourseDetailDao.getClassCoruseDetailByLessonIds(Sets.newHashSet(lessonId));
        if (CollectionUtils.isNotEmpty(classCourseDetails)) {
            for (ClassCourseDetail detail : classCourseDetails) {
                // If any linked detail row is consumed, the whole request is refused before any
                // enrolment is touched.
                if (detail.getLessonStatus() == LessonStatus.CONSUMED.getStatus()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "【" + detail.getCourseName() + "】-【"
                            + detail.getSubTypeName() + "】-第【" + detail.getNumber() + "】节课已课消，不能退出");
                }
            }
            Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(classCourseDetails, "id");
            List<EnrollStudentLesson> lessons = enrollStudentLessonDao.getEnrollStudentLessons(studentId, classCourseDetailIds);
            // Negated isNotEmpty: the student has no enrolment on these rows.
            if (!CollectionUtils.isNotEmpty(lessons)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学生没有这个课节，无法退出");
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object>[] params = new Map[lessons.size()];
                int index = 0;
                for (EnrollStudentLesson lesson : lessons) {
                    // Every enrolment must be an insert, pre-audition or make-up join. One regular
                    // enrolment throws before the DAO call, so nothing is removed.
                    if (lesson.getJoinType() != JoinLessonType.INSERT.getStatus()
                            && lesson.getJoinType() != JoinLessonType.PRE_AUDITION.getStatus()
                            && lesson.getJoinType() != JoinLessonType.MAKE_UP.getStatus()) {
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只有插班、试听和补课的课节才能退出");
                    } else {
                        Map<String, Object> param = Maps.newHashMap();
                        // Each removal is keyed by the pair of detail row id and student id.
                        param.put("classCourseDetailId", lesson.getClassCourseDetailId());
                        param.put("studentId", lesson.getStudentId());
                        params[index] = param;
                        index++;
                    }
                }
                enrollStudentLessonDao.quitLesson(params);
            }
        }

    }

    /**
     * Returns a map with exactly two entries, keyed by the TEACHER and ROOM conflict codes, each
     * holding one page of overlapping lessons. A missing lesson raises NOT_EXISTS_OR_DELETED.
     */
    @Override
    public Map<Integer, LessonConflictRespDto> getLessonConflictInfo(Long lessonId, PageDto pageDto) {
        OrgClassLesson lesson = orgClassLessonDao.getById(lessonId);
        Map<Integer, LessonConflictRespDto> result = Maps.newHashMap();
        if (lesson != null) {
            // The same pageDto serves both queries, so both use the same page window.
            LessonConflictRespDto teacherConflict = getConflictInfo(lesson, LessonConflictEnum.TEACHER.getCode(), pageDto);
            LessonConflictRespDto roomConflict = getConflictInfo(lesson, LessonConflictEnum.ROOM.getCode(), pageDto);
            result.put(LessonConflictEnum.TEACHER.getCode(), teacherConflict);
            result.put(LessonConflictEnum.ROOM.getCode(), roomConflict);
        } else {
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "课节不存在或已被删除");
        }

        return result;
    }

    /**
     * Finds other lessons that overlap this one's time span, either by any of its teachers or by
     * its room. The lesson's own id is passed in to exclude it. A type that is neither teacher nor
     * room, or a lesson with no teacher rows, gives an empty list.
     */
    LessonConflictRespDto getConflictInfo(OrgClassLesson lesson, int conflictType, PageDto pageDto) {
        List<OrgLessonConflict> conflictLessons = Lists.newArrayList();
        Long roomId = lesson.getRoomId();
        Date startTime = lesson.getStartTime();
        Date endTime = lesson.getEndTime();
        Long lessonId = lesson.getId();
        if (conflictType == LessonConflictEnum.TEACHER.getCode()) {
            List<OrgTeacherLesson> teacherLessons = orgTeacherLessonDao.getByLessonId(lessonId);
            if (CollectionUtils.isNotEmpty(teacherLessons)) {
                Set<Long> teacherIds = BaseUtils.getPropertiesList(teacherLessons, "teacherId");
                conflictLessons = orgLessonConflictDao.queryTeacherLessonConflict(teacherIds, startTime, endTime, lessonId, pageDto);
            }
        } else if (conflictType == LessonConflictEnum.ROOM.getCode()) {
            conflictLessons = orgLessonConflictDao.queryRoomLessonConflict(roomId, startTime, endTime, lessonId, pageDto);
        }
        List<LessonConflictInfoDto> data = wrap(conflictLessons);
        // The total in the response is read from pageDto after the query, not from the size of the
        // returned page.
        return new LessonConflictRespDto(pageDto.getCount(), conflictType, data);
    }

    /**
     * Turns occupancy rows into conflict entries. The rows are reduced to distinct lesson ids, the
     * lessons are loaded, related names are resolved in batch, and one entry is produced per
     * lesson rather than per row.
     */
    List<LessonConflictInfoDto> wrap(List<OrgLessonConflict> conflictLessons) {
        List<LessonConflictInfoDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(conflictLessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(conflictLessons, "lessonId");
            List<OrgClassLesson> lessons = orgClassLessonDao.getByIds(lessonIds);
            if (CollectionUtils.isNotEmpty(lessons)) {
                Set<Long> classIds = BaseUtils.getPropertiesList(lessons, "classId");
                Map<Long, Class> classCache = getAndCacheClass(classIds);
                Set<Long> courseIds = BaseUtils.getPropertiesList(lessons, "courseId");
                Map<Long, Course> courseCache = getAndCacheCourse(courseIds);
                Set<Long> subTypeIds = BaseUtils.getPropertiesList(lessons, "subTypeId");
                Map<Long, CourseSubType> subTypeCache = getAndCacheSubType(subTypeIds);
                Set<Long> roomIds = BaseUtils.getPropertiesList(lessons, "roomId");
                Map<Long, RoomDetail> roomCache = getAndCacheRoom(roomIds);
                // The ids are taken again from the loaded lessons, so teacher rows are fetched
                // only for lessons that still exist.
                lessonIds = BaseUtils.getPropertiesList(lessons, "id");
                List<OrgTeacherLesson> teacherLessons = orgTeacherLessonDao.queryByLessonIds(lessonIds);
                Map<Long, OrgTeacherLesson> teacherCache = Maps.newHashMap();
                if (CollectionUtils.isNotEmpty(teacherLessons)) {
                    // The map is keyed by lessonId and holds a single teacher row per lesson, so
                    // an entry shows at most one teacher even when the lesson has several.
                    teacherCache = BaseUtils.listToMap(teacherLessons, "lessonId");
                }
                LessonConflictInfoDto item = null;
                for (OrgClassLesson lesson : lessons) {
                    item = new LessonConflictInfoDto();
                    Long lessonId = lesson.getId();
                    Long classId = lesson.getClassId();
                    Long courseId = lesson.getCourseId();
                    Long subTypeId = lesson.getSubTypeId();
                    Long roomId = lesson.getRoomId();
                    OrgTeacherLesson teacher = teacherCache.get(lessonId);
                    item.setClassId(classId);
                    // Each name lookup that misses falls back to the placeholder text instead of
                    // failing.
                    item.setClassName(classCache.containsKey(classId) ? classCache.get(classId).getName() : "未设置");
                    item.setCourseId(courseId);
                    item.setCourseName(courseCache.containsKey(courseId) ? courseCache.get(courseId).getName() : "未设置");
                    item.setIndex(lesson.getNumber());
                    item.setLessonEndTime(lesson.getEndTime().getTime());
                    item.setLessonId(lessonId);
                    item.setLessonStartTime(lesson.getStartTime().getTime());
                    item.setRoomId(roomId);
                    item.setRoomName(roomCache.containsKey(roomId) ? roomCache.get(roomId).getName() : "未设置");
                    item.setSubTypeId(subTypeId);
                    item.setSubTypeName(subTypeCache.containsKey(subTypeId) ? subTypeCache.get(subTypeId).getName() : "未设置");
                    // Lessons with no teacher row leave the teacher id and name unset.
                    if (teacher != null) {
                        item.setTeacherId(teacher.getTeacherId());
                        item.setTeacherName(teacher.getTeacherName());
                    }
                    result.add(item);
                }
            }
        }


        return result;
    }

    /**
     * Resolves users to id and name, keyed by id. Empty input skips the query and gives an empty
     * map. The same pattern is used by the class, course, sub-type and room helpers below.
     */
    Map<Long, User> getAndCacheTeacher(Collection<Long> ids) {
        Map<Long, User> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(ids)) {
            List<User> result = userDao.getByIds(ids, "id", "name");
            cache = BaseUtils.listToMap(result, "id");
        }
        return cache;
    }

    Map<Long, Class> getAndCacheClass(Collection<Long> ids) {
        Map<Long, Class> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(ids)) {
            List<Class> result = classDao.getByIds(ids);
            cache = BaseUtils.listToMap(result, "id");
        }
        return cache;
    }

    Map<Long, Course> getAndCacheCourse(Collection<Long> ids) {
        Map<Long, Course> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(ids)) {
            // courseType is loaded as well, because the lesson list view reads it from these
            // entries.
            List<Course> result = courseDao.getByIds(ids, "id", "name", "courseType");
            cache = BaseUtils.listToMap(result, "id");
        }
        return cache;
    }

    Map<Long, CourseSubType> getAndCacheSubType(Collection<Long> ids) {
        Map<Long, CourseSubType> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(ids)) {
            List<CourseSubType> result = courseSubTypeDao.getByIds(ids, "id", "name");
            cache = BaseUtils.listToMap(result, "id");
        }
        return cache;
    }

    Map<Long, RoomDetail> getAndCacheRoom(Collection<Long> ids) {
        Map<Long, RoomDetail> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(ids)) {
            // schoolId is loaded as well, so callers can go from a room to its school.
            List<RoomDetail> result = roomDetailDao.getByIds(ids, "id", "name", "schoolId");
            cache = BaseUtils.listToMap(result, "id");
        }
        return cache;
    }

    /**
     * Loads every school, including its color, which the timetable uses to tint lessons by school.
     */
    Map<Long, School> getAndCacheSchool() {
        List<School> schools = schoolDao.getAll("id", "name", "color");
        return BaseUtils.listToMap(schools, "id");
    }


    /**
     * For each course linked to the class, returns its sub-types with total and scheduled counts,
     * plus the class's default room if one is set. A missing class or a class with no linked
     * courses raises NOT_EXISTS_OR_DELETED.
     */
    @Override
    public List<CourseDetailRespDto> getCourseListInfo(Long classId) {
        List<CourseDetailRespDto> result = Lists.newArrayList();
        Class clazz = classDao.getById(classId);
        if (clazz != null) {
            Long defaultRoomId = clazz.getDefaultRoomId();
            RoomDetail roomDetail = null;
            IdAndNameDto defaultRoom = null;
            // The default room is resolved only for a positive id, and the same object is attached
            // to every course in the result.
            if (defaultRoomId != null && defaultRoomId > 0) {
                roomDetail = roomDetailDao.getById(defaultRoomId, "id", "name");
                defaultRoom = new IdAndNameDto(Long.valueOf(roomDetail.getId()), roomDetail.getName());
            }
            List<ClassCourse> classCourses = classCourseDao.getClassCourseByClassId(classId);
            if (CollectionUtils.isNotEmpty(classCourses)) {
                Set<Long> courseIds = BaseUtils.getPropertiesList(classCourses, "courseId");
                List<Course> courses = courseDao.getByIds(courseIds, "id", "name");
                CourseDetailRespDto dto = null;
                for (Course course : courses) {
                    dto = new CourseDetailRespDto();
                    List<CourseSubTypeDefaultDto> subResult = getCourseDefaultScheduleInfo(classId, course);
                    dto.setCourseSubTypes(subResult);
                    dto.setId(course.getId());
                    dto.setName(course.getName());
                    dto.setRoomDefault(defaultRoom);
                    result.add(dto);
                }
            } else {
                throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "未查询到班级关联的课程");
            }
        } else {
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "班级不存在或已被删除");
        }

        return result;
    }

    /**
     * Totals come from the course detail amount per sub-type. Scheduled counts come from the
     * lessons of this class, course and sub-type with NORMAL delete status. A sub-type missing
     * from either source counts 0, and a course with no detail rows raises an error.
     */
    List<CourseSubTypeDefaultDto> getCourseDefaultScheduleInfo(Long classId, Course course) {
        List<CourseSubTypeDefaultDto> result = Lists.newArrayList();
        List<CourseDetail> details = courseDetailDao.queryCourseDetailByCourseId(course.getId());
        if (CollectionUtils.isNotEmpty(details)) {
            Set<Long> subTypeIds = BaseUtils.getPropertiesList(details, "subTypeId");
            // Keyed by subTypeId, so if a course has two detail rows for the same sub-type only
            // one row's amount is used.
            Map<Long, CourseDetail> detailCache = BaseUtils.listToMap(details, "subTypeId");
            Map<Long, Integer> scheduledCache = orgClassLessonDao.getLessonCount(classId, course.getId(), subTypeIds, DeleteStatus.NORMAL.getValue());
            List<CourseSubType> subTypes = courseSubTypeDao.getByIds(subTypeIds, "id", "name");
            CourseSubTypeDefaultDto defaultDto = null;
            // The loop runs over the sub-types that resolve, so a sub-type id with no sub-type
            // record does not appear in the result.
            for (CourseSubType subType : subTypes) {
                int totalCount = 0;
                int scheduledCount = 0;
                Long subTypeId = subType.getId();
                defaultDto = new CourseSubTypeDefaultDto();
                defaultDto.setId(subTypeId);
                defaultDto.setName(subType.getName());
                if (detailCache.containsKey(subTypeId)) {
                    totalCount = detailCache.get(subTypeId).getAmount();
                }
                if (scheduledCache.containsKey(subTypeId)) {
                    scheduledCount = scheduledCache.get(subTypeId);
                }
                defaultDto.setTotalCount(totalCount);
                defaultDto.setScheduledCount(scheduledCount);
                result.add(defaultDto);
            }
        } else {
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "未查询到课程关联的单项");
        }
        return result;
    }

    /**
     * Paged list of a class's lessons, filtered by course, sub-type, teachers, room and start
     * time. The teacher filter is first turned into lesson ids. When the given teachers have no
     * lessons at all, the method returns empty without running the main query.
     */
    @Override
    public List<LessonResponseDto> getClassLessons(Long classId, Long courseId, Long subTypeId,
                                                   Collection<Long> teacherIds, Long roomId, Date startTime, PageDto pageDto) {
        List<LessonResponseDto> result = Lists.newArrayList();
        // Left null when no teacher filter is given, which tells the lesson query not to filter by
        // lesson id.
        Set<Long> teacherLessonIds = null;
        if (CollectionUtils.isNotEmpty(teacherIds)) {
            teacherLessonIds = BaseUtils.getPropertiesList(orgTeacherLessonDao.queryTeacherLessons(teacherIds, "lessonId"), "lessonId");
            if (teacherLessonIds.isEmpty()) {
                return result;
            }
        }
        List<OrgClassLesson> lessons = orgClassLessonDao.queryLessonsByParams(classId, courseId, subTypeId, teacherLessonIds, roomId, startTime, pageDto);
        if (CollectionUtils.isNotEmpty(lessons)) {
            Class clazz = classDao.getById(classId);
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "id");
            // Teacher rows for the page's lessons are grouped into lists per lesson, so a lesson
            // with several teachers shows all of them.
            List<OrgTeacherLesson> teacherLessons = orgTeacherLessonDao.queryTeacherLessonsByLessonIds(null, lessonIds);
            Map<Long, List<OrgTeacherLesson>> teacherCache = getAndCacheTeacherLesson(teacherLessons);
            if (CollectionUtils.isNotEmpty(lessons)) {
                result = wrap(lessons, teacherCache, clazz);
            }
        }
        return result;
    }

    /**
     * Builds the list-view entries. Course, sub-type, room, school, student-count and class
     * lookups are batch-loaded once per call. For each lesson it also runs two conflict-count
     * queries. The clazz argument is only a starting value and is replaced by each lesson's own
     * class from the cache.
     */
    List<LessonResponseDto> wrap(List<OrgClassLesson> lessons, Map<Long, List<OrgTeacherLesson>> teacherCache, Class clazz) {
        List<LessonResponseDto> result = Lists.newArrayList();
        LessonResponseDto item = null;
        Set<Long> courseIds = BaseUtils.getPropertiesList(lessons, "courseId");
        Map<Long, Course> courseCache = getAndCacheCourse(courseIds);
        Set<Long> subTypeIds = BaseUtils.getPropertiesList(lessons, "subTypeId");
        Map<Long, CourseSubType> subTypeCache = getAndCacheSubType(subTypeIds);
        Set<Long> roomIds = BaseUtils.getPropertiesList(lessons, "roomId");
        Map<Long, RoomDetail> roomCache = getAndCacheRoom(roomIds);
        Map<Long, School> schoolCache = getAndCacheSchool();
        Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "id");
        Map<Long, Integer> studentCountCache = getLessonStudentCountMap(lessonIds);
        Set<Long> classIds = BaseUtils.getPropertiesList(lessons, "classId");
        Map<Long, Class> classCache = getAndCacheClass(classIds);
        for (OrgClassLesson lesson : lessons) {
            Long classId = lesson.getClassId();
            if (classCache.containsKey(classId)) {
                clazz = classCache.get(classId);
            } else {
                // A lesson whose class no longer resolves fails the whole list rather than being
                // skipped.
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级不存在");
            }
            Long lessonId = lesson.getId();
            Long cId = lesson.getCourseId();
            Long sId = lesson.getSubTypeId();
            Long rId = lesson.getRoomId();
            List<OrgTeacherLesson> teacherLessons = teacherCache.get(lessonId);
            String teacherInfos = getTeacherInfo(teacherLessons);
            item = new LessonResponseDto();
            item.setClassId(lesson.getClassId());
            item.setClassName(clazz.getName());
            item.setTeachers(teacherInfos);
            item.setCourseId(cId);
            if (courseCache.containsKey(cId)) {
                int courseType = courseCache.get(cId).getCourseType();
                item.setCourseType(courseType);
                // Course type is set as a code and as the CourseType label, and only when the
                // course resolves. Otherwise only the placeholder name is set.
                item.setCourseTypeStr(CourseType.get(courseType).getLabel());
                item.setCourseName(courseCache.get(cId).getName());
            } else {
                item.setCourseName("未设置");
            }
            item.setIndex(lesson.getNumber());
            item.setEndTime(lesson.getEndTime().getTime());
            item.setLessonId(lessonId);
            item.setStartTime(lesson.getStartTime().getTime());
            item.setRoomId(rId);
            // The school is reached through the room. An unknown room gives only the placeholder
            // room name and leaves school and color unset. A known room with an unknown school
            // gives the placeholder school name and a blank color.
            if (roomCache.containsKey(rId)) {
                item.setRoomName(roomCache.get(rId).getName());
                Long schoolId = roomCache.get(rId).getSchoolId();
                item.setSchoolId(schoolId);
                if (schoolCache.containsKey(schoolId)) {
                    item.setSchoolName(schoolCache.get(schoolId).getName());
                    item.setColor(schoolCache.get(schoolId).getColor());
                } else {
                    item.setSchoolName("未设置");
                    item.setColor("");
                }
            } else {
                item.setRoomName("未设置");
            }
            item.setSubTypeId(sId);
            item.setSubTypeName(subTypeCache.containsKey(sId) ? subTypeCache.get(sId).getName() : DEFAULT_ROOM_OR_TEACHER_NAME);
            item.setIndex(lesson.getNumber());
            // The stored status code is mapped to a LessonStatus, whose code and description are
            // both returned.
            LessonStatus status = LessonStatus.get(lesson.getStatus());
            item.setLessonStatus(status.getStatus());
            item.setLessonStatusStr(status.getDesc());
            Set<Long> tids = null;
            if (CollectionUtils.isNotEmpty(teacherLessons)) {
                tids = BaseUtils.getPropertiesList(teacherLessons, "teacherId");
            }
            // Each lesson is tested for overlaps against both its teachers and its room, so a page
            // of n lessons issues up to 2n count queries.
            LessonConflictEnum conflictEnum = getConflictInfo(lessonId, tids, rId, lesson.getStartTime(), lesson.getEndTime());
            item.setConflictType(conflictEnum.getCode());
            item.setConflictTypeStr(conflictEnum.getNote());
            if (studentCountCache.containsKey(lesson.getId())) {
                item.setStudentCount(studentCountCache.get(lesson.getId()));
            } else {
                item.setStudentCount(0);
            }
            // The class capacity is shown next to the enrolled count so the two can be compared.
            item.setCountLimit(clazz.getCountLimit());
            result.add(item);
        }
        return result;
    }

    /**
     * Joins teacher names with commas and no trailing separator. Two teachers give "A,B", and null
     * or empty input gives an empty string.
     */
    String getTeacherInfo(List<OrgTeacherLesson> teacherLessons) {
        StringBuffer sb = new StringBuffer();
        if (CollectionUtils.isNotEmpty(teacherLessons)) {
            for (OrgTeacherLesson lesson : teacherLessons) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(lesson.getTeacherName());
            }
        }
        return sb.toString();
    }

    /**
     * Maps each lesson id to its enrolled student count through its class course detail rows. A
     * detail row with no enrolments counts 0. A lesson with no detail row is left out, and the
     * caller treats it as 0.
     */
    Map<Long, Integer> getLessonStudentCountMap(Collection<Long> lessonIds) {
        List<ClassCourseDetail> lessons = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
        Map<Long, Integer> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(lessons, "id");
            Map<Long, Integer> result = enrollStudentLessonDao.getEnrollStudentCount(classCourseDetailIds);
            for (ClassCourseDetail lesson : lessons) {
                Long lessonId = lesson.getLessonId();
                Long id = lesson.getId();
                if (result.containsKey(id)) {
                    // If several detail rows point at the same lesson, the later row's count
                    // replaces the earlier one's rather than adding to it.
                    cache.put(lessonId, result.get(id));
                } else {
                    cache.put(lessonId, 0);
                }
            }
        }

        return cache;
    }

    /**
     * Groups teacher rows by lesson id, keeping the input order inside each group. Null or empty
     * input gives an empty map.
     */
    private Map<Long, List<OrgTeacherLesson>> getAndCacheTeacherLesson(List<OrgTeacherLesson> teacherLessons) {
        Map<Long, List<OrgTeacherLesson>> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(teacherLessons)) {
            for (OrgTeacherLesson lesson : teacherLessons) {
                Long lessonId = lesson.getLessonId();
                if (cache.containsKey(lessonId)) {
                    cache.get(lessonId).add(lesson);
                } else {
                    List<OrgTeacherLesson> subResult = Lists.newArrayList();
                    subResult.add(lesson);
                    cache.put(lessonId, subResult);
                }
            }
        }
        return cache;
    }

    /**
     * One id-and-name pair per teacher row. The list must not be null, because it is iterated
     * directly.
     */
    List<IdAndNameDto> getTeachers(List<OrgTeacherLesson> lessons) {
        List<IdAndNameDto> result = Lists.newArrayList();
        IdAndNameDto item = null;
        for (OrgTeacherLesson lesson : lessons) {
            item = new IdAndNameDto(lesson.getTeacherId(), lesson.getTeacherName());
            result.add(item);
        }
        return result;
    }

    /**
     * Counts overlapping bookings, excluding this lesson, for any of the teachers and for the
     * room, then folds both counts into one of four results. Without teacher ids the teacher count
     * stays 0, so only a room conflict can be reported.
     */
    LessonConflictEnum getConflictInfo(Long lessonId, Collection<Long> teacherIds, Long roomId, Date startTime, Date endTime) {
        int teacherConflictCount = 0;
        if (CollectionUtils.isNotEmpty(teacherIds)) {
            teacherConflictCount = orgLessonConflictDao.queryTeacherConflictNum(teacherIds, startTime, endTime, lessonId);
        }
        int roomConflictCount = orgLessonConflictDao.queryRoomConflictNum(roomId, startTime, endTime, lessonId);
        LessonConflictEnum conflictType = LessonConflictEnum.NO_CONFLICT;
        if (teacherConflictCount > 0 && roomConflictCount > 0) {
            conflictType = LessonConflictEnum.TEACHER_AND_ROOM;
        } else if (teacherConflictCount > 0 && roomConflictCount <= 0) {
            conflictType = LessonConflictEnum.TEACHER;
        } else if (roomConflictCount > 0 && teacherConflictCount <= 0) {
            conflictType = LessonConflictEnum.ROOM;
        }
        return conflictType;
    }

    /**
     * before and after are strict comparisons, so a time exactly at the start or the end counts as
     * ONGOING.
     */
    LessonStatus getLessonStatus(Date now, Date start, Date end) {
        LessonStatus status = null;
        if (now.before(start)) {
            status = LessonStatus.UN_START;
        } else if (now.after(end)) {
            status = LessonStatus.FINISHED;
        } else {
            status = LessonStatus.ONGOING;
        }
        return status;
    }


    /**
     * Soft-deletes the lessons, their teacher rows and their occupancy rows in one transaction,
     * after every lesson passes deleteValidate. It then frees and relinks the detail rows of the
     * first lesson's class, course and sub-type. An empty match raises NOT_EXISTS_OR_DELETED.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void delLesson(Collection<Long> lessonIds) {
        List<OrgClassLesson> lessons = orgClassLessonDao.getByIds(lessonIds);
        if (CollectionUtils.isNotEmpty(lessons)) {
            deleteValidate(lessons);
            log.info("delete lessons.ids:{}", lessonIds);
            orgClassLessonDao.updateDelByLessonIds(lessonIds);
            orgTeacherLessonDao.delTeacherFromLesson(lessonIds);
            orgLessonConflictDao.updateDelStatus(lessonIds);
            OrgClassLesson lesson = lessons.get(0);
            // The detail rows are cleared first and then resetLessonNumber links the surviving
            // lessons back in order. Reversing the two steps would wipe the links that the
            // renumbering just wrote.
            clearRelatByClassAndCourse(lesson.getClassId(), lesson.getCourseId(), lesson.getSubTypeId());
            resetLessonNumber(lesson.getClassId(), lesson.getCourseId(), lesson.getSubTypeId());
        } else {
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "课节不存在或已被删除");
        }
    }

    /**
     * Resets every detail row of the class, course and sub-type that is unscheduled, not started,
     * ongoing or finished back to unscheduled, with lessonId 0 and null times. Consumed rows are
     * not in the status set, so they keep their lesson link.
     */
    void clearRelatByClassAndCourse(Long classId, Long courseId, Long subTypeId) {
        List<ClassCourseDetail> details = classCourseDetailDao.getClassCourseDetailBySubTypeId(classId, courseId, subTypeId,
                Sets.newHashSet(
                        LessonStatus.UN_SCHEDULE.getStatus(),
                        LessonStatus.UN_START.getStatus(),
                        LessonStatus.FINISHED.getStatus(),
                        LessonStatus.ONGOING.getStatus()));
        if (CollectionUtils.isNotEmpty(details)) {
            Set<Long> ids = BaseUtils.getPropertiesList(details, "id");
            Map<String, Object> params = Maps.newHashMap();
            params.put("id", ids);
            // lessonId 0 marks a row with no lesson. getStudentLessonIds strips 0 for this reason.
            params.put("lessonId", NumberUtils.LONG_ZERO);
            params.put("lessonStatus", LessonStatus.UN_SCHEDULE.getStatus());
            params.put("startTime", null);
            params.put("endTime", null);
            // Only the four named columns are written, for all rows whose ids are in the set.
            classCourseDetailDao.update(params, "lessonId", "lessonStatus", "startTime", "endTime");
        }
    }

    /**
     * Checks every lesson before any write. One lesson in a locked class, or one consumed lesson,
     * rejects the whole batch. The class is loaded once per lesson and must exist.
     */
    void deleteValidate(List<OrgClassLesson> lessons) {
        for (OrgClassLesson lesson : lessons) {
            Long classId = lesson.getClassId();
            Class clazz = classDao.getById(classId);
            if (clazz.getStatus() == ClassStatus.LOCKED.getStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能删除已锁定班级的课节");
            }
            if (lesson.getStatus() == LessonStatus.CONSUMED.getStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已课消的课节不允许删除");
            }
        }
    }

    /**
     * Filter options for the lessons in the given window: classes, enrolled students, teachers,
     * and schools with their rooms. It returns null, not an empty object, when the window holds no
     * lessons. The lesson query runs without paging.
     */
    @Override
    public DropDownListRespDto getDropDownList(Date startTime, Date endTime, PageDto pageDto) {
        DropDownListRespDto result = null;
        List<OrgClassLesson> lessons = orgClassLessonDao.getOrgClassLessonsByStartTime(startTime, endTime, null);
        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "id");
            Set<Long> classIds = BaseUtils.getPropertiesList(lessons, "classId");
            Set<Long> roomIds = BaseUtils.getPropertiesList(lessons, "roomId");
            result = new DropDownListRespDto();
            List<IdAndNameRemarkDto> classes = getClassBaseInfo(classIds);
            List<IdAndNameRemarkDto> students = getStudentBaseInfo(lessonIds);
            List<IdAndNameDto> teachers = getTeacherBaseInfo(lessonIds);
            List<SchoolAndRoomRelateDto> schoolAndRooms = getSchoolAndRoomBaseInfo(roomIds);
            result.setClasses(classes);
            result.setSchoolAndRooms(schoolAndRooms);
            result.setStudents(students);
            result.setTeachers(teachers);
        }
        return result;
    }

    /**
     * One entry per class, with its code as the remark.
     */
    List<IdAndNameRemarkDto> getClassBaseInfo(Collection<Long> classIds) {
        List<Class> classes = classDao.getByIds(classIds, "id", "name", "code");
        List<IdAndNameRemarkDto> classRemarks = Lists.newArrayList();
        IdAndNameRemarkDto item = null;
        for (Class clazz : classes) {
            item = new IdAndNameRemarkDto(clazz.getId(), clazz.getName(), clazz.getCode());
            classRemarks.add(item);
        }
        return classRemarks;
    }

    /**
     * Lesson ids go to detail rows, then to enrolments of any student (null student id), then to
     * the students. Each student appears once, with the mobile number as the remark.
     */
    List<IdAndNameRemarkDto> getStudentBaseInfo(Collection<Long> lessonIds) {
        List<ClassCourseDetail> details = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
        List<IdAndNameRemarkDto> studentRemarks = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(details)) {
            Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(details, "id");
            List<EnrollStudentLesson> studentLessons = enrollStudentLessonDao.getEnrollStudentLessons(null, classCourseDetailIds);
            if (CollectionUtils.isNotEmpty(studentLessons)) {
                Set<Long> studentIds = BaseUtils.getPropertiesList(studentLessons, "studentId");
                List<Student> students = studentDao.getByIds(studentIds, "id", "name", "mobile");
                IdAndNameRemarkDto item = null;
                for (Student student : students) {
                    item = new IdAndNameRemarkDto(student.getId(), student.getName(), student.getMobile());
                    studentRemarks.add(item);
                }
            }
        }

        return studentRemarks;
    }

    /**
     * One entry per teacher row, so a teacher on several of the lessons appears once for each of
     * them.
     */
    List<IdAndNameDto> getTeacherBaseInfo(Collection<Long> lessonIds) {
        List<OrgTeacherLesson> lessons = orgTeacherLessonDao.queryByLessonIds(lessonIds);
        List<IdAndNameDto> teacherRemarks = Lists.newArrayList();
        IdAndNameDto item = null;
        for (OrgTeacherLesson lesson : lessons) {
            item = new IdAndNameDto(lesson.getTeacherId(), lesson.getTeacherName());
            teacherRemarks.add(item);
        }

        return teacherRemarks;
    }

    /**
     * Builds a school-to-rooms tree from the room ids. Rooms are grouped by their schoolId, and
     * groups whose school does not resolve are dropped.
     */
    List<SchoolAndRoomRelateDto> getSchoolAndRoomBaseInfo(Collection<Long> roomIds) {
        List<RoomDetail> roomDetails = roomDetailDao.getByIds(roomIds);
        List<SchoolAndRoomRelateDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(roomDetails)) {
            Set<Long> schoolIds = BaseUtils.getPropertiesList(roomDetails, "schoolId");
            List<School> schools = schoolDao.getByIds(schoolIds, "id", "name");
            Map<Long, School> schoolCache = BaseUtils.listToMap(schools, "id");
            Map<Long, List<RoomDetail>> schoolAndRooms = getSchoolAndRooms(roomDetails);
            List<IdAndNameDto> subRooms = null;
            SchoolAndRoomRelateDto schoolAndRoom = null;
            for (Long schoolId : schoolAndRooms.keySet()) {
                if (schoolCache.containsKey(schoolId)) {
                    School school = schoolCache.get(schoolId);
                    schoolAndRoom = new SchoolAndRoomRelateDto();
                    schoolAndRoom.setId(school.getId());
                    schoolAndRoom.setName(school.getName());
                    List<RoomDetail> details = schoolAndRooms.get(schoolId);
                    IdAndNameDto subItem = null;
                    subRooms = Lists.newArrayList();
                    for (RoomDetail detail : details) {
                        subItem = new IdAndNameDto(Long.valueOf(detail.getId()), detail.getName());
                        subRooms.add(subItem);
                    }
                    schoolAndRoom.setRooms(subRooms);
                    result.add(schoolAndRoom);
                }
            }
        }
        return result;
    }

    /**
     * Groups rooms by schoolId, keeping the input order inside each group.
     */
    Map<Long, List<RoomDetail>> getSchoolAndRooms(List<RoomDetail> roomDetails) {
        Map<Long, List<RoomDetail>> cache = Maps.newHashMap();
        for (RoomDetail detail : roomDetails) {
            Long schoolId = detail.getSchoolId();
            if (cache.containsKey(schoolId)) {
                cache.get(schoolId).add(detail);
            } else {
                List<RoomDetail> details = Lists.newArrayList();
                details.add(detail);
                cache.put(schoolId, details);
            }
        }

        return cache;
    }


    /**
     * Timetable search over a date window, by default the current week. It narrows by school or
     * room, by class name or student name depending on the dropdown type, and by teacher. The
     * filters are turned into class ids, room ids and lesson ids for a single paged query. Any
     * filter that matches nothing returns an empty list early.
     */
    @Override
    public List<LessonResponseDto> getTimeTableLessons(TimeTableDropListReq params, PageDto pageDto) {
        List<LessonResponseDto> result = Lists.newArrayList();
        Date startTime = params.getStartTime() == null ? BaseUtils.getFirstDayOfWeek() : new Date(params.getStartTime().longValue());
        Date endTime = params.getEndTime() == null ? BaseUtils.getLastDayOfWeek() : new Date(params.getEndTime().longValue());
        if (startTime != null && endTime != null) {
            // The end is moved to the end of its day, so an end date given as midnight still
            // includes that whole day's lessons.
            endTime = DateUtil.getEndOfDay(endTime);
        }
        Set<Long> lessonIds = Sets.newHashSet();
        Collection<Long> studentLessonIds = Sets.newHashSet();
        List<OrgClassLesson> lessons = null;
        Set<Long> roomIds = Sets.newHashSet();
        Long roomId = params.getRoomId(), schoolId = params.getSchoolId();
        // With both school and room given, the room must belong to the school. Otherwise the
        // result is empty. If it does belong, only that room is used.
        if (roomId != null && schoolId != null) {
            List<RoomDetail> roomDetails = roomDetailDao.getRoomsBySchoolId(schoolId);
            roomIds = BaseUtils.getPropertiesList(roomDetails, "id");
            if (!roomIds.contains(roomId)) {
                return result;
            } else {
                roomIds.clear();
                roomIds.add(roomId);
                if (CollectionUtils.isEmpty(roomIds)) {
                    return result;
                }
            }
        } else {
            // School alone gives all its rooms, room alone gives just that room, and neither
            // leaves the set empty, which applies no room filter.
            if (schoolId != null) {
                List<RoomDetail> roomDetails = roomDetailDao.getRoomsBySchoolId(schoolId);
                roomIds = BaseUtils.getPropertiesList(roomDetails, "id");
            }
            if (roomId != null) {
                roomIds.add(roomId);
            }
        }

        //存放班级ids
        Collection<Long> classIds = Lists.newArrayList();
        // With no text, room, school or teacher filter, every lesson in the window is listed
        // paged, and the type and room logic below is skipped.
        if (StringUtils.isBlank(params.getQuery()) && params.getRoomId() == null
                && params.getSchoolId() == null && params.getTeacherId() == null) {
            lessons = orgClassLessonDao.getOrgClassLessonsByStartTime(startTime, endTime, pageDto);
            if (CollectionUtils.isNotEmpty(lessons)) {
                Set<Long> ids = BaseUtils.getPropertiesList(lessons, "id");
                Map<Long, List<OrgTeacherLesson>> cache = getTeacherLessonCache(ids);
                return wrap(lessons, cache, null);
            } else {
                return result;
            }
        }
        // The text query is read as a class name for CLASS type and as a student name for STUDENT
        // type. Other types ignore it.
        if (params.getType() == DropdownListType.CLASS.getType()) {
            if (StringUtils.isNotBlank(params.getQuery())) {
                classIds = getClassIds(params.getQuery());
                if (CollectionUtils.isEmpty(classIds)) {
                    return result;
                }
            }
        } else if (params.getType() == DropdownListType.STUDENT.getType()) {
            if (StringUtils.isNotBlank(params.getQuery())) {
                studentLessonIds = getStudentLessonIds(params.getQuery());
                if (CollectionUtils.isEmpty(studentLessonIds)) {
                    return result;
                }
            }
        }
        // lessonIds gathers the student matches and then the teacher matches. With both filters,
        // the query gets the union of the two sets, not their overlap.
        lessonIds.addAll(studentLessonIds);
        if (params.getTeacherId() != null) {
            Collection<Long> teacherLessonIds = getTeacherLessonIds(params.getTeacherId());
            if (CollectionUtils.isNotEmpty(teacherLessonIds)) {
                teacherLessonIds.addAll(studentLessonIds);
                lessonIds.addAll(teacherLessonIds);
            } else {
                return result;
            }
        }
        lessons = orgClassLessonDao.queryLessonByParams(classIds, roomIds, lessonIds, startTime, endTime, pageDto);
        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> ids = BaseUtils.getPropertiesList(lessons, "id");
            Map<Long, List<OrgTeacherLesson>> cache = getTeacherLessonCache(ids);
            result = wrap(lessons, cache, null);
        }

        return result;
    }

    /**
     * Fuzzy class match on the text query, giving class ids or an empty list.
     */
    Collection<Long> getClassIds(String query) {
        List<Class> classes = classDao.fuzzyQuery(query, null);
        if (CollectionUtils.isNotEmpty(classes)) {
            return BaseUtils.getPropertiesList(classes, "id");
        }
        return Lists.newArrayList();
    }

    Map<Long, List<OrgTeacherLesson>> getTeacherLessonCache(Collection<Long> lessonIds) {
        List<OrgTeacherLesson> lessons = orgTeacherLessonDao.queryByLessonIds(lessonIds);
        return getAndCacheTeacherLesson(lessons);
    }

    /**
     * Lesson ids on which the teacher has a teacher row.
     */
    Collection<Long> getTeacherLessonIds(Long teacherId) {
        return orgTeacherLessonDao.queryTeacherLessons(teacherId);
    }

    /**
     * Finds students by name among records with the STUDENT clue status, then goes through their
     * enrolments to the lessons.
     */
    Collection<Long> getStudentLessonIds(String query) {
        List<Student> students = studentDao.getStudentByName(query, ClueStatus.STUDENT.getStatus());
        Collection<Long> lessonIds = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(students)) {
            Set<Long> studentIds = BaseUtils.getPropertiesList(students, "id");
            lessonIds = getStudentLessonIds(studentIds);
        }

        return lessonIds;
    }

    /**
     * Both ids given: all rooms of the school plus the room. School only: its rooms. Room only or
     * neither: an empty set.
     */
    Set<Long> getRoomIds(Long schoolId, Long roomId) {
        Set<Long> roomIds = Sets.newHashSet();
        if (roomId != null && schoolId != null) {
            List<RoomDetail> roomDetails = roomDetailDao.getRoomsBySchoolId(schoolId);
            roomIds = BaseUtils.getPropertiesList(roomDetails, "id");
            roomIds.add(roomId);
        } else if (schoolId != null) {
            List<RoomDetail> roomDetails = roomDetailDao.getRoomsBySchoolId(schoolId);
            roomIds = BaseUtils.getPropertiesList(roomDetails, "id");
        }

        return roomIds;
    }

    /**
     * Per sub-type total and scheduled lesson counts for one course of a class, taken from the
     * detail schedule info. A class with no linked courses gives an empty list, and a course not
     * linked to the class raises an error.
     */
    @Override
    public List<CourseSubTypeDefaultDto> getClassCourseScheduleInfo(Long classId, Long courseId) {
        List<CourseSubTypeDefaultDto> result = Lists.newArrayList();
        List<ClassCourse> classCourses = classCourseDao.getClassCourseByClassId(classId);
        if (CollectionUtils.isNotEmpty(classCourses)) {
            Set<Long> courseIds = BaseUtils.getPropertiesList(classCourses, "courseId");
            if (!courseIds.contains(courseId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级中没有这个课程");
            }
            List<CourseDetail> courseDetails = courseDetailDao.queryCourseDetailByCourseId(courseId);
            Set<Long> subTypeIds = BaseUtils.getPropertiesList(courseDetails, "subTypeId");
            Map<Long, Map<Long, ClassCourseDetailDto>> cache = classCourseDetailDao.getClassDetailScheduleInfo(classId, Sets.newHashSet(courseId), subTypeIds);
            CourseSubTypeDefaultDto item = null;
            for (CourseDetail detail : courseDetails) {
                item = new CourseSubTypeDefaultDto();
                Long cid = detail.getCourseId();
                Long subTypeId = detail.getSubTypeId();
                // Both counts stay 0 when the schedule info has no entry for the sub-type.
                int totalLessons = 0, scheduledCount = 0;
                if (cache.containsKey(courseId) && cache.get(cid).containsKey(subTypeId)) {
                    totalLessons = cache.get(courseId).get(subTypeId).getTotalLessons();
                    scheduledCount = cache.get(courseId).get(subTypeId).getScheduledLessons();
                }
                item.setId(detail.getSubTypeId());
                item.setName(detail.getSubTypeName());
                item.setScheduledCount(scheduledCount);
                item.setTotalCount(totalLessons);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Goes from students to their enrolments, then to the detail rows, then to lesson ids, as a
     * set. It removes 0, which clearRelatByClassAndCourse writes into detail rows that no longer
     * have a lesson.
     */
    @Override
    public Collection<Long> getStudentLessonIds(Collection<Long> studentIds) {
        List<EnrollStudentLesson> lessons = enrollStudentLessonDao.getStudentEnrollLessons(studentIds);
        Set<Long> lessonIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> ids = BaseUtils.getPropertiesList(lessons, "classCourseDetailId");
            if (CollectionUtils.isNotEmpty(ids)) {
                List<ClassCourseDetail> details = classCourseDetailDao.getByIds(ids);
                if (CollectionUtils.isNotEmpty(details)) {
                    lessonIds = BaseUtils.getPropertiesList(details, "lessonId");
                }
            }
        }
        if (lessonIds.contains(NumberUtils.LONG_ZERO)) {
            lessonIds.remove(NumberUtils.LONG_ZERO);
        }
        return lessonIds;
    }

    /**
     * Despite the name, returns booked intervals, not free ones. Type 0 reads the teacher's
     * lessons in the window. Type 1 reads the room's lessons, labeled with the room name. Any
     * other type raises an error.
     */
    @Override
    public List<FreeTimeTableDto> getValidTimeList(Long id, Integer type, Date startTime, Date endTime) {
        List<FreeTimeTableDto> result = Lists.newArrayList();
        FreeTimeTableDto dto = null;
        if (type.intValue() == NumberUtils.INTEGER_ZERO.intValue()) {
            //老师id,老师的空闲时间
            List<OrgTeacherLesson> lessons = orgTeacherLessonDao.queryTeacherLessonByTime(id, startTime, endTime);
            //老师已安排的课节
            if (CollectionUtils.isNotEmpty(lessons)) {
                for (OrgTeacherLesson lesson : lessons) {
                    dto = new FreeTimeTableDto(id, lesson.getTeacherName(), lesson.getStartTime().getTime(), lesson.getEndTime().getTime());
                    result.add(dto);
                }
            }
        } else if (type.intValue() == NumberUtils.INTEGER_ONE.intValue()) {
            List<OrgClassLesson> lessons = orgClassLessonDao.queryLessonByParams(null, Sets.newHashSet(id), null, startTime, endTime, null);
            if (CollectionUtils.isNotEmpty(lessons)) {
                Set<Long> roomIds = BaseUtils.getPropertiesList(lessons, "roomId");
                Map<Long, RoomDetail> cache = getAndCacheRoom(roomIds);
                for (OrgClassLesson lesson : lessons) {
                    Long roomId = lesson.getRoomId();
                    // Lessons whose room no longer resolves are left out.
                    if (cache.containsKey(roomId)) {
                        RoomDetail room = cache.get(roomId);
                        dto = new FreeTimeTableDto(id, room.getName(), lesson.getStartTime().getTime(), lesson.getEndTime().getTime());
                        result.add(dto);
                    }
                }
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无法识别的type参数值");
        }

        return result;
    }


    /**
     * Edits one lesson's time, room and teachers. Locked classes, consumed lessons and lessons
     * that have already ended are refused. A change of time or room also moves the occupancy rows,
     * a change of time renumbers the sub-type, and teacher rows are then replaced.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void editLesson(EditClassLessonDto params) {
        Long lessonId = params.getLessonId();
        OrgClassLesson lesson = orgClassLessonDao.getById(lessonId);
        if (lesson != null) {
            Long classId = lesson.getClassId();
            Class clazz = classDao.getById(classId);
            if (clazz.getStatus() == ClassStatus.LOCKED.getStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能编辑已锁定班级的课节");
            } else {
                Date now = new Date();
                // A lesson whose end time is already past counts as taught, whatever its stored
                // status.
                if (lesson.getStatus() == LessonStatus.CONSUMED.getStatus() || lesson.getEndTime().before(now)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已课消或已上完课的课节不允许编辑");
                } else {
                    // The original times are kept here because the lesson object is overwritten
                    // below, and the renumbering check further down compares the request against
                    // these values.
                    Date lessonStartTime = lesson.getStartTime();
                    Date lessonEndTime = lesson.getEndTime();
                    //更新课节时间、教室
                    if (params.getStartTime().longValue() != lesson.getStartTime().getTime()
                            || params.getEndTime().longValue() != lesson.getEndTime().getTime()
                            || params.getRoomId() != lesson.getRoomId()) {
                        Date startTime = new Date(params.getStartTime().longValue());
                        Date endTime = new Date(params.getEndTime().longValue());
                        lesson.setStartTime(startTime);
                        lesson.setEndTime(endTime);
                        lesson.setDuration(getDuration(startTime, endTime));
                        lesson.setRoomId(params.getRoomId());
                        // Only the four changed columns are written. Duration is recomputed in
                        // minutes from the new times.
                        orgClassLessonDao.update(lesson, "startTime", "endTime", "duration", "roomId");
                        OrgLessonConflict conflict = new OrgLessonConflict();
                        conflict.setLessonId(lessonId);
                        conflict.setRoomId(lesson.getRoomId());
                        conflict.setStartTime(startTime);
                        conflict.setEndTime(endTime);
                        // The conflict service is given the lesson id with the new room and time
                        // span.
                        orgLessonConflictService.updateOrgLessonConflictForRoomOrTimeChange(conflict);
                    }
                    //重排序课节对应的number
                    if (params.getStartTime().longValue() != lessonStartTime.getTime()
                            || params.getEndTime().longValue() != lessonEndTime.getTime()) {
                        // Renumbering is needed only when the time moved, because the lesson's
                        // place in the order can change. A room change alone keeps the numbers.
                        resetLessonNumber(lesson.getClassId(), lesson.getCourseId(), lesson.getSubTypeId());
                    }

                    //设置课节关联的教师
                    updateOrgTeacherLesson(params, lesson);
                }
            }

        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课节不存在或已被删除");
        }


    }

    /**
     * Teacher rows and the lesson's occupancy rows (one per teacher) are replaced, old ones deleted
     * and new ones inserted, only when at least one user is found for the requested ids. An empty
     * or unmatched list leaves the lesson's current teachers unchanged.
     */
    void updateOrgTeacherLesson(EditClassLessonDto params, OrgClassLesson classLesson) {
        List<User> users = userDao.getByIds(params.getTeacherIds(), "id", "name");
        if (CollectionUtils.isNotEmpty(users)) {
            Map<String, Object> condition = Maps.newHashMap();
            condition.put("lessonId", params.getLessonId());
            // Every existing teacher row of the lesson is removed before the new ones are
            // inserted, so the result holds exactly the users found.
            orgTeacherLessonDao.delByCondition(condition);
            List<OrgTeacherLesson> saveLessonTeachers = Lists.newArrayList();
            List<OrgLessonConflict> lessonConflicts = Lists.newArrayList();
            OrgTeacherLesson teacherLesson = null;
            for (User teacher : users) {
                Long teacherId = teacher.getId();
                String teacherName = teacher.getName();
                teacherLesson = new OrgTeacherLesson();
                teacherLesson.setCreateTime(new Date());
                teacherLesson.setLessonId(classLesson.getId());
                teacherLesson.setTeacherId(teacherId);
                teacherLesson.setClassId(classLesson.getClassId());
                teacherLesson.setCourseId(classLesson.getCourseId());
                teacherLesson.setSubTypeId(classLesson.getSubTypeId());
                teacherLesson.setStartTime(classLesson.getStartTime());
                teacherLesson.setEndTime(classLesson.getEndTime());
                teacherLesson.setTeacherName(teacherName);
                saveLessonTeachers.add(teacherLesson);
                OrgLessonConflict conflict = new OrgLessonConflict();
                conflict.setLessonId(classLesson.getId());
                conflict.setTeacherId(teacherId);
                conflict.setRoomId(classLesson.getRoomId());
                conflict.setStartTime(classLesson.getStartTime());
                conflict.setEndTime(classLesson.getEndTime());
                conflict.setClassId(classLesson.getClassId());
                // One occupancy row per teacher, holding the lesson's current room, time span and
                // class.
                lessonConflicts.add(conflict);
            }
            if (CollectionUtils.isNotEmpty(saveLessonTeachers)) {
                orgTeacherLessonDao.saveAll(saveLessonTeachers);
            }
            // The lesson's old occupancy rows are deleted before the rebuilt ones are saved.
            // Reversing the order would delete the new rows as well.
            orgLessonConflictService.delByLessonIds(Lists.newArrayList(classLesson.getId()));
            orgLessonConflictService.saveOrgLessonConflicts(lessonConflicts);
        }

    }

}
