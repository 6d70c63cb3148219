/*
 * Serves the teacher-facing WeChat views of schedules: lesson counts, lesson lists by day or by
 * class, one lesson's detail with each student's comment, class summaries and monthly duration
 * statistics. Most teacher queries first fetch OrgTeacherLesson rows for a time window, collect
 * their lessonId values and pass them to WechatCommonService, which builds the WechatLessonInfo,
 * WechatClassInfo or WechatStudentInfo results. Class queries start instead from a class's
 * OrgClassLesson rows and use their id values. The only state is the injected DAOs and services,
 * so the methods can be called in any order.
 */
package com.ixtavan.wedo.biz.wechat.service.impl;

import com.ixtavan.wedo.biz.wechat.dto.PhaseTypeDuration;
import com.ixtavan.wedo.biz.wechat.dto.WechatClassInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatLessonGroupByClass;
import com.ixtavan.wedo.biz.wechat.dto.WechatLessonInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatTeacherStatistic;
import com.ixtavan.wedo.biz.wechat.service.WechatCommonService;
import com.ixtavan.wedo.biz.wechat.service.WechatTeacherService;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassSchoolDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.office.dao.TeacherStudentCommentDao;
import com.ixtavan.wedo.dal.office.dto.TeacherStudentCommentDto;
import com.ixtavan.wedo.dal.office.po.TeacherStudentComment;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.system.dao.RoomDetailDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.office.dto.LessonCommentReqDto;
import com.ixtavan.wedo.sal.office.service.LessonCommentService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Most count and list methods fall back to zero or an empty list when the first query finds
 * nothing; getWechatTeacherStatistic returns null in that case instead.
 */
@Service
public class WechatTeacherServiceImpl implements WechatTeacherService {

    /**
     * Starting point for every teacher-scoped time-window query here; its rows hold lessonId and
     * teacherId, not the lesson data itself.
     */
    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;
    @Autowired
    private OrgClassLessonDao orgClassLessonDao;
    @Autowired
    private ClassDao classDao;
    @Autowired
    private RoomDetailDao roomDetailDao;
    @Autowired
    private SchoolDao schoolDao;
    @Autowired
    private CourseDao courseDao;
    @Autowired
    private CourseSubTypeDao courseSubTypeDao;
    @Autowired
    private LessonCommentService lessonCommentService;
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;
    @Autowired
    private ClassCourseDao classCourseDao;
    @Autowired
    private ClassSchoolDao classSchoolDao;
    @Autowired
    private UserDao userDao;
    /**
     * Shared builder that turns lesson ids or class ids into display DTOs, so lesson lists here
     * are only as complete as that service makes them.
     */
    @Resource
    private WechatCommonService wechatCommonService;

    /**
     * Read only by getAndCacheComment to attach this teacher's per-student comments to a lesson
     * detail.
     */
    @Resource
    private TeacherStudentCommentDao teacherStudentCommentDao;

    /**
     * Counts today's lessons by going through teacher-lesson rows to class lessons and counting
     * the class lessons found, not the teacher rows.
     */
    @Override
    public Integer getLessonCountTodayByTeacher(long teacherId) {
        // The window starts at DateUtil.getCurrentDate() and ends at the end of the current day.
        Date startTime = DateUtil.getCurrentDate();
        Date endTime = DateUtil.getEndOfDay(new Date());
        List<OrgTeacherLesson> lessons = orgTeacherLessonDao.queryTeacherLessonByTime(teacherId, startTime, endTime);
        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "lessonId");
            // The status argument is null here, while the monthly count passes FINISHED and
            // CONSUMED, so the two counts filter differently.
            List<OrgClassLesson> classLessons = orgClassLessonDao.getLessonsByIdsAndStatus(lessonIds, null);
            if (CollectionUtils.isNotEmpty(classLessons)) {
                return classLessons.size();
            }
        }
        return NumberUtils.INTEGER_ZERO;
    }

    @Override
    public Integer getClassCountByTeacher(long teacherId) {
        return orgTeacherLessonDao.queryClassCountByTeacher(teacherId);
    }

    /**
     * Counts this month's lessons that are finished or consumed, from DateUtil.getFirstDate of
     * today to the end of today.
     */
    @Override
    public Integer getLessonRecordCountMonthByTeacher(long teacherId) {
        Date startTime = DateUtil.getFirstDate(new Date());
        Date endTime = DateUtil.getEndOfDay(new Date());
        List<OrgTeacherLesson> lessons = orgTeacherLessonDao.queryTeacherLessonByTime(teacherId, startTime, endTime);
        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "lessonId");
            // Only class lessons whose status is FINISHED or CONSUMED are counted; a lesson the
            // teacher holds that is still scheduled is excluded.
            List<OrgClassLesson> classLessons = orgClassLessonDao.getLessonsByIdsAndStatus(lessonIds,
                    Sets.newHashSet(LessonStatus.FINISHED.getStatus(), LessonStatus.CONSUMED.getStatus()));
            if (CollectionUtils.isNotEmpty(classLessons)) {
                return classLessons.size();
            }
        }
        return NumberUtils.INTEGER_ZERO;
    }

    /**
     * A null or zero queryTime means today; otherwise it is taken as epoch milliseconds, for
     * example 0 gives today and any other value gives the day that Date falls on.
     */
    @Override
    public List<WechatLessonInfo> getLessonInfosOfTeacher(long teacherId, Long queryTime) {
        Date selectDate = null;
        if (queryTime != null && queryTime.longValue() != NumberUtils.LONG_ZERO.longValue()) {
            selectDate = new Date(queryTime);
        } else {
            selectDate = new Date();
        }
        // The window covers the whole chosen day, from its start to its end, whatever time of day
        // queryTime holds.
        Date startTime = DateUtil.getStartOfDay(selectDate);
        Date endTime = DateUtil.getEndOfDay(selectDate);

        List<WechatLessonInfo> lessonInfos = Lists.newArrayList();
        List<OrgTeacherLesson> lessons = orgTeacherLessonDao.queryTeacherLessonByTime(teacherId, startTime, endTime);
        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "lessonId");
            // Lesson ids come from a Set, so a lesson linked to the teacher more than once is
            // passed to the builder only once.
            lessonInfos = wechatCommonService.getLessonInfosByLessonIds(lessonIds);
        }
        return lessonInfos;
    }

    /**
     * Checks in order that the teacher exists, the lesson exists and the teacher is among the
     * lesson's teachers, throwing a PARAM_ERROR BusinessException at the first failure, then fills
     * the detail DTO field by field.
     */
    @Override
    public WechatLessonInfo getLessonInfoDetail(long teacherId, long id) {
        User user = userDao.getById(teacherId, "id", "name");
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "老师不存在");
        }
        OrgClassLesson lesson = orgClassLessonDao.getById(id);
        if (lesson == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "课节不存在");
        }
        List<OrgTeacherLesson> teacherLessons = orgTeacherLessonDao.getByLessonId(lesson.getId());
        if (CollectionUtils.isEmpty(teacherLessons)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "老师无权反馈该课节");
        }
        Set<Long> teacherIds = BaseUtils.getPropertiesList(teacherLessons, "teacherId");
        // A lesson that has teacher rows but none for this teacherId is rejected the same way as a
        // lesson with no teacher rows.
        if (CollectionUtils.isEmpty(teacherIds) || !teacherIds.contains(teacherId)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "老师无权反馈该课节");
        }
        // Each related record below is looked up only when its id on the lesson is non-null, so
        // missing links leave the matching name fields null instead of failing.
        com.ixtavan.wedo.dal.edu.po.Class classzz = null;
        if (lesson.getClassId() != null) {
            classzz = classDao.getById(lesson.getClassId());
        }

        RoomDetail room = null;
        if (lesson.getRoomId() != null) {
            room = roomDetailDao.getById(lesson.getRoomId());
        }

        // The school is reached only through the room's schoolId, so a lesson without a room gets
        // neither school id nor school name.
        School school = null;
        if (room != null) {
            school = schoolDao.getById(room.getSchoolId());
        }

        CourseSubType courseSubType = null;
        if (lesson.getSubTypeId() != null) {
            courseSubType = courseSubTypeDao.getById(lesson.getSubTypeId());
        }

        Course course = null;
        if (lesson.getCourseId() != null) {
            course = courseDao.getById(lesson.getCourseId(), "id", "name");
        }

        WechatLessonInfo wechatLessonInfo = new WechatLessonInfo();
        wechatLessonInfo.setClassId(lesson.getClassId());
        wechatLessonInfo.setClassName(classzz == null ? null : classzz.getName());
        if (classzz != null) {
            wechatLessonInfo.setClassCode(classzz.getCode());
            wechatLessonInfo.setClassType(classzz.getClassType());
            // Class type label is set only when CourseType.get recognises the stored type; an
            // unknown type leaves classTypeStr null.
            wechatLessonInfo
                    .setClassTypeStr(CourseType.get(classzz.getClassType()) == null ? null : CourseType.get(
                            classzz.getClassType()).getLabel());
        }
        wechatLessonInfo.setIndex(lesson.getNumber());
        wechatLessonInfo.setTeachreId(user.getId());
        wechatLessonInfo.setTeacherName(user.getName());
        wechatLessonInfo.setCourseId(lesson.getCourseId());
        wechatLessonInfo.setCourseName(course == null ? null : course.getName());
        wechatLessonInfo.setRoomId(lesson.getRoomId());
        wechatLessonInfo.setRoomName(room == null ? null : room.getName());
        wechatLessonInfo.setSchoolId(room == null ? null : Long.valueOf(room.getSchoolId()));
        wechatLessonInfo.setSchoolName(school == null ? null : school.getName());
        wechatLessonInfo.setSubTypeId(lesson.getSubTypeId());
        wechatLessonInfo.setSubTypeName(courseSubType == null ? null : courseSubType.getName());
        // Times are sent as epoch milliseconds; a null start or end time stays null.
        wechatLessonInfo.setStartTime(lesson.getStartTime() == null ? null : lesson.getStartTime().getTime());
        wechatLessonInfo.setEndTime(lesson.getEndTime() == null ? null : lesson.getEndTime().getTime());
        wechatLessonInfo.setId(lesson.getId());

        LessonCommentReqDto dto = lessonCommentService.getCommentDetail(lesson.getId());
        wechatLessonInfo.setLessonComment(dto);

        // Students are fetched for this single lesson, then each is matched by its id against the
        // teacher's comments for the lesson.
        List<WechatStudentInfo> lessonStudents = wechatCommonService.getStudentByLessonIds(Sets.newHashSet(lesson.getId()));
        Map<Long, TeacherStudentComment> cache = getAndCacheComment(teacherId, id);
        for (WechatStudentInfo lessonStudent : lessonStudents) {
            long studentId = lessonStudent.getId();
            TeacherStudentComment comment = cache.get(studentId);
            // Students with no comment from this teacher keep a null comment field.
            if (comment != null) {
                TeacherStudentCommentDto commentDto = TeacherStudentCommentDto.toDto(comment);
                lessonStudent.setComment(commentDto);
            }
        }
        wechatLessonInfo.setStudents(lessonStudents);
        return wechatLessonInfo;
    }

    /**
     * Loads this teacher's comments on one lesson and keys them by studentId; returns an empty
     * map, never null, when none exist, so callers can call get without a null check.
     */
    Map<Long, TeacherStudentComment> getAndCacheComment(long teacherId, long lessonId) {
        Map<Long, TeacherStudentComment> cache;
        List<TeacherStudentComment> comments = teacherStudentCommentDao.getCommentByTeacherIdAndLessonId(teacherId, lessonId);
        cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(comments)) {
            cache = BaseUtils.listToMap(comments, "studentId");
        }
        return cache;
    }

    /**
     * A null year means the current year; the window runs from the start of that year's first day
     * to the end of its last day.
     */
    @Override
    public List<WechatClassInfo> getClassesOfTeacher(long teacherId, Integer year) {
        if (year == null) {
            year = DateUtil.getThisYear();
        }
        Date firstDate = DateUtil.getYearFirst(year);
        firstDate = DateUtil.getStartOfDay(firstDate);
        Date endDate = DateUtil.getYearLast(year);
        endDate = DateUtil.getEndOfDay(endDate);
        List<OrgTeacherLesson> lessons = orgTeacherLessonDao.queryTeacherLessonByTime(teacherId, firstDate, endDate);
        List<WechatClassInfo> classInfos = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "lessonId");
            // Class ids come back from the DAO in start-time order and are handed on as a List, so
            // the order given to getClassInfosByClassIds follows lesson start times.
            List<Long> classIds = orgClassLessonDao.getClassIdsByIdsOrderStartTime(lessonIds);
            classInfos = wechatCommonService.getClassInfosByClassIds(classIds);
        }
        return classInfos;

    }

    /**
     * Builds a class summary: names of its schools and courses joined with commas, its student
     * count, and its total and unscheduled lesson counts; an unknown classId throws a PARAM_ERROR
     * BusinessException.
     */
    @Override
    public WechatClassInfo getClassTitle(long classId) {
        WechatClassInfo wechatClassInfo;
        com.ixtavan.wedo.dal.edu.po.Class clazz = classDao.getById(classId);
        if (clazz == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "班级不存在");
        }
        Map<Long, Collection<IdAndNameDto>> classCoursesMap = classCourseDao.getClassCourses(Sets.newHashSet(classId));
        Map<Long, Collection<IdAndNameDto>> classSchoolMap = classSchoolDao.getClassesSchools(Sets.newHashSet(classId));

        wechatClassInfo = new WechatClassInfo();
        wechatClassInfo.setClassId(clazz.getId());
        wechatClassInfo.setClassName(clazz.getName());
        wechatClassInfo.setClassType(clazz.getClassType());
        wechatClassInfo
                .setClassTypeStr(CourseType.get(clazz.getClassType()) == null ? null : CourseType.get(
                        clazz.getClassType()).getLabel());
        // Schools and courses are optional; when the map has no entry for the class the names
        // field stays null instead of an empty string.
        if (classSchoolMap.get(clazz.getId()) != null) {
            Set<String> schoolNames = BaseUtils.getPropertiesList(classSchoolMap.get(clazz.getId()), "name");
            wechatClassInfo.setSchoolNames(BaseUtils.listToStr(schoolNames, ","));
        }
        if (classCoursesMap.get(clazz.getId()) != null) {
            Set<String> courseNames = BaseUtils.getPropertiesList(classCoursesMap.get(clazz.getId()), "name");
            wechatClassInfo.setCourseNames(BaseUtils.listToStr(courseNames, ","));
        }

        // The student count is stored as returned, without the zero default used for the lesson
        // counts below.
        Integer studentCount = enrollStudentLessonDao.getStudentCountByClassId(classId, null);

        // Both lesson counts come from the same DAO call; a null status set gives the total, and a
        // set holding only UN_SCHEDULE gives the unscheduled part.
        Map<Long, Integer> totalLessonCount = classCourseDetailDao.getClassDetailLessonCountOfClass(Sets.newHashSet(classId), null);
        Map<Long, Integer> unScheduleLessonCount = classCourseDetailDao.getClassDetailLessonCountOfClass( Sets.newHashSet(classId), Sets.newHashSet(LessonStatus.UN_SCHEDULE.getStatus()));
        // A class missing from either count map is reported as 0, for example a class with no
        // course details gets total 0 and unscheduled 0.
        wechatClassInfo.setTotalCount(totalLessonCount.get(classId) == null ? NumberUtils.INTEGER_ZERO : totalLessonCount.get(classId));
        wechatClassInfo.setUnScheduleCount(unScheduleLessonCount.get(classId) == null ? NumberUtils.INTEGER_ZERO : unScheduleLessonCount.get(classId));
        wechatClassInfo.setStudentCount(studentCount);

        return wechatClassInfo;

    }

    /**
     * Lists every lesson of one class, not only those of a teacher, by passing the class lessons'
     * own id values to the builder.
     */
    @Override
    public List<WechatLessonInfo> getLessonInfosOfClass(long classId) {
        List<WechatLessonInfo> lessonInfos = Lists.newArrayList();
        List<OrgClassLesson> classLessons = orgClassLessonDao.getLessonsByClassId(classId);
        if (CollectionUtils.isNotEmpty(classLessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(classLessons, "id");
            lessonInfos = wechatCommonService.getLessonInfosByLessonIds(lessonIds);
        }
        return lessonInfos;
    }

    /**
     * Gathers the students of all lessons of the class through the same lesson-id path as
     * getLessonInfosOfClass.
     */
    @Override
    public List<WechatStudentInfo> getStudentInfosOfClass(long classId) {
        List<WechatStudentInfo> lessonInfos = Lists.newArrayList();
        List<OrgClassLesson> classLessons = orgClassLessonDao.getLessonsByClassId(classId);
        if (CollectionUtils.isNotEmpty(classLessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(classLessons, "id");
            lessonInfos = wechatCommonService.getStudentByLessonIds(lessonIds);
        }
        return lessonInfos;
    }

    /**
     * Groups a teacher's lessons in one month by class and sums lesson durations per PhaseType;
     * returns null, not an empty statistic, when the teacher has no lessons in the window.
     */
    @Override
    public WechatTeacherStatistic getWechatTeacherStatistic(long teacherId, int year, int month) {
        int thisMonth = DateUtil.getThisMonth();
        int thisYear = DateUtil.getThisYear();

        Date startTime = null;
        Date endTime = null;

        // For the current month the window ends now, so lessons later this month are left out; any
        // other month runs from its first day to its last day.
        if (month == thisMonth && thisYear == year) {
            endTime = new Date();
            startTime = BaseUtils.getFirstDayOfMonth(thisYear, thisMonth);
        } else {
            startTime = BaseUtils.getFirstDayOfMonth(year, month);
            endTime = BaseUtils.getLastDayOfMonth(year, month);
        }

        List<OrgTeacherLesson> lessons = orgTeacherLessonDao.queryTeacherLessonByTime(teacherId, startTime, endTime);

        WechatTeacherStatistic statistic = new WechatTeacherStatistic();

        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "lessonId");
            List<WechatLessonInfo> lessonInfos = wechatCommonService.getLessonInfosByLessonIds(lessonIds);
            Map<Long, WechatLessonGroupByClass> lessonMap = Maps.newHashMap();
            Map<Integer, Long> levelDurationlMap = Maps.newHashMap();
            // One pass builds both maps: lessons grouped by classId, and durations summed by
            // course level.
            for (WechatLessonInfo lessonInfo : lessonInfos) {
                // The first lesson of each class creates its group from that lesson's class code,
                // id and name; later lessons of the same class are only appended.
                if (lessonMap.get(lessonInfo.getClassId()) == null) {
                    WechatLessonGroupByClass lessonGroupByClass = new WechatLessonGroupByClass();
                    lessonGroupByClass.setClassCode(lessonInfo.getClassCode());
                    lessonGroupByClass.setClassId(lessonInfo.getClassId());
                    lessonGroupByClass.setClassName(lessonInfo.getClassName());
                    lessonMap.put(lessonInfo.getClassId(), lessonGroupByClass);
                }
                lessonMap.get(lessonInfo.getClassId()).getLessons().add(lessonInfo);

                // Each level is seeded with 0 even when the lesson has no duration, so a level
                // whose lessons all lack durations stays at 0 and is dropped below.
                if (levelDurationlMap.get(lessonInfo.getCourseLevel()) == null) {
                    levelDurationlMap.put(lessonInfo.getCourseLevel(), NumberUtils.LONG_ZERO);
                }
                // Durations add up per level, for example two level 2 lessons of 45 and 30 give 75
                // for level 2.
                if (lessonInfo.getDuration() != null) {
                    levelDurationlMap.put(lessonInfo.getCourseLevel(),
                            (levelDurationlMap.get(lessonInfo.getCourseLevel()) + lessonInfo.getDuration()));
                }
            }
            // Output follows PhaseType.values() order, and a summed level that matches no
            // PhaseType type never appears in the result.
            for (PhaseType phaseType : PhaseType.values()) {
                PhaseTypeDuration phaseTypeDuration = new PhaseTypeDuration();
                phaseTypeDuration.setPhasetype(phaseType.getType());
                phaseTypeDuration.setPhasetypeStr(phaseType.getLabel());

                // Only levels with a non-zero total are added, so phases with no time are left out
                // instead of shown as zero.
                if (levelDurationlMap.get(phaseType.getType()) != null
                        && levelDurationlMap.get(phaseType.getType()).longValue() != NumberUtils.LONG_ZERO.longValue()) {
                    // The summed total, such as the 75 above, is passed to BaseUtils.divided with
                    // 60 and 1 before being stored as the phase duration.
                    phaseTypeDuration.setDuration(BaseUtils.divided(levelDurationlMap.get(phaseType.getType()), 60, 1));
                    statistic.getDurations().add(phaseTypeDuration);
                }

            }

            // Each class group appears once, in the HashMap's iteration order rather than lesson
            // or class order.
            if (MapUtils.isNotEmpty(lessonMap)) {
                statistic.getClasses().addAll(lessonMap.values());
            }
        } else {
            return null;
        }

        return statistic;
    }

}
