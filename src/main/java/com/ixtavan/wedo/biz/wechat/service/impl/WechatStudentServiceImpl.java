/*
 * Serves a student's WeChat views: counts and lists of lessons, classes, consumed course records,
 * daily learning tasks and feedback, and it saves teacher feedback. Most lesson reads follow one
 * chain: lessons starting in a time window, then their class course details, then this student's
 * enrolled lessons for those details, then back to lesson ids, which WechatCommonService turns
 * into lesson DTOs. Feedback is stored per student per day, with the day truncated to midnight, as
 * one OVERALL row plus TASK rows keyed by learning subtask id. editFeedback upserts these rows in
 * one transaction and then sends WeChat template messages. Listing feedback joins each overall row
 * to sign-in records and teacher names by that same midnight timestamp.
 */
package com.ixtavan.wedo.biz.wechat.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatClassInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatCourseInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatLearningTask;
import com.ixtavan.wedo.biz.wechat.dto.WechatLessonInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatListFeedbackReq;
import com.ixtavan.wedo.biz.wechat.dto.WechatListFeedbackRespDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentFeedback;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentFeedbackDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentInfo;
import com.ixtavan.wedo.biz.wechat.service.WechatCommonService;
import com.ixtavan.wedo.biz.wechat.service.WechatStudentService;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.FeedbackType;
import com.ixtavan.wedo.common.enums.LearningSubtaskType;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.common.util.upload.StorageUtil;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.finance.dao.EnrollCourseDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.office.dao.StudentSigninDao;
import com.ixtavan.wedo.dal.office.dao.TeacherStudentCommentDao;
import com.ixtavan.wedo.dal.office.dto.TeacherStudentCommentDto;
import com.ixtavan.wedo.dal.office.po.StudentSignin;
import com.ixtavan.wedo.dal.office.po.TeacherStudentComment;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.student.dao.LearningSubtaskDao;
import com.ixtavan.wedo.dal.student.dao.LearningTaskDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.dao.StudentFeedbackDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentFeedback;
import com.ixtavan.wedo.dal.student.po.StudentLearningSubtask;
import com.ixtavan.wedo.dal.student.po.StudentLearningTask;
import com.ixtavan.wedo.dal.upload.dao.StorageDao;
import com.ixtavan.wedo.dal.upload.po.Storage;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.wechat.dao.WechatMobileDao;
import com.ixtavan.wedo.dal.wechat.po.WechatMobile;
import com.ixtavan.wedo.sal.wechat.dto.SendMsgRequest;
import com.ixtavan.wedo.sal.wechat.enums.WechatTemplateMsgType;
import com.ixtavan.wedo.sal.wechat.service.MsgSendService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton service. Its only fields are the logger and injected DAOs and services, so
 * calls on one instance share no per-request state.
 */
@Service
public class WechatStudentServiceImpl implements WechatStudentService {

    private static final Logger log = LoggerFactory.getLogger(WechatStudentServiceImpl.class);

    @Autowired
    private OrgClassLessonDao orgClassLessonDao;
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;
    @Autowired
    private StudentDao studentDao;
    @Autowired
    private EnrollCourseDao enrollCourseDao;
    @Resource
    private WechatCommonService wechatCommonService;
    @Autowired
    private CourseDao courseDao;
    @Autowired
    private ClassDao classDao;
    @Autowired
    private StudentFeedbackDao studentFeedbackDao;
    @Autowired
    private StorageDao storageDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private StudentSigninDao studentSigninDao;

    @Autowired
    private LearningTaskDao learningTaskDao;
    @Autowired
    private LearningSubtaskDao learningSubtaskDao;
    @Autowired
    private TeacherStudentCommentDao teacherStudentCommentDao;
    @Autowired
    private MsgSendService msgSendService;
    @Autowired
    private WechatMobileDao wechatMobileDao;

    /**
     * Counts how many enrolled lesson rows the student has among lessons starting between
     * DateUtil.getCurrentDate() and the end of today. For example, if three lessons start today
     * and the student is enrolled in the course details of two of them, the result is 2. The
     * result is zero when no lessons or no course details exist in that window.
     */
    @Override
    public Integer getLessonCountTodayByStudent(long studentId) {
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        Date startTime = DateUtil.getCurrentDate();
        Date endTime = DateUtil.getEndOfDay(new Date());
        List<OrgClassLesson> lessons = orgClassLessonDao.getOrgClassLessonsByStartTime(startTime, endTime, null);
        if (CollectionUtils.isNotEmpty(lessons)) {
            // getPropertiesList collects the named property into a Set, so duplicate ids collapse
            // before the next query.
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "id");
            List<ClassCourseDetail> details = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
            if (CollectionUtils.isNotEmpty(details)) {
                Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(details, "id");
                List<EnrollStudentLesson> studentLessons = enrollStudentLessonDao.getEnrollStudentLessons(studentId,
                        classCourseDetailIds);
                // The count is the number of enrollment rows returned, not a count of distinct
                // lessons.
                return studentLessons.size();
            }
        }
        return NumberUtils.INTEGER_ZERO;
    }

    /**
     * Counts distinct classes in which the student has any enrolled lesson. Lessons in classes 7,
     * 7 and 9 give the id set {7, 9}. This yields 2 only if both ids still match class rows,
     * because the result is the size of what classDao returns.
     */
    @Override
    public Integer getClassCountByStudent(long studentId) {
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        List<EnrollStudentLesson> studentLessons = enrollStudentLessonDao.getClassStudentLesson(studentId, null, null);
        if (CollectionUtils.isNotEmpty(studentLessons)) {
            Set<Long> classIds = BaseUtils.getPropertiesList(studentLessons, "classId");
            // Only the id property is requested, because the classes are only counted.
            List<com.ixtavan.wedo.dal.edu.po.Class> classes = this.classDao.getByIds(classIds, "id");
            if (CollectionUtils.isNotEmpty(classes)) {
                return classes.size();
            }
        }
        return NumberUtils.INTEGER_ZERO;
    }

    /**
     * Counts the student's enrolled lessons in CONSUM status across all classes. Passing null as
     * the class filter means no single class is selected.
     */
    @Override
    public Integer getLessonRecordCountByStudent(long studentId) {
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        List<EnrollStudentLesson> classLessons = enrollStudentLessonDao.getClassStudentLesson(studentId, null,
                Sets.newHashSet(StudentLessonStatus.CONSUM.getStatus()));
        if (CollectionUtils.isNotEmpty(classLessons)) {
            return classLessons.size();
        }
        return NumberUtils.INTEGER_ZERO;
    }

    /**
     * Counts the student's overall feedback rows. It runs the paged list query with a page size of
     * 1 and returns the total that the query leaves on the page object, so at most one row is
     * mapped.
     */
    @Override
    public Integer getFeedbackCount(long studentId) {
        WechatListFeedbackReq reqDto = new WechatListFeedbackReq();
        reqDto.setStudentId(studentId);
        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        // The end time is read before the calendar is moved, so the window ends at the current
        // moment.
        reqDto.setEndTime(calendar.getTimeInMillis());
        // Moving the same calendar back 100 years after the end time was read gives a start bound
        // one century earlier, in epoch milliseconds.
        calendar.add(Calendar.YEAR, -100);
        reqDto.setStartTime(calendar.getTimeInMillis());
        PageDto page = new PageDto();
        page.setPageSize(1);
        getWechatStudentFeedbackByParams(reqDto, page);
        return page.getCount();
    }

    /**
     * Returns the lessons the student has on one day, with the teacher's comment on the student
     * attached to each lesson. A null or zero queryTime selects today. Any other value is an
     * epoch-millisecond instant whose calendar day is used.
     */
    @Override
    public List<WechatLessonInfo> getLessonInfoByStudent(long studentId, Long queryTime) {
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        Date selectDate = null;
        // queryTime is a boxed Long, so equals is used to compare it with zero, and a null value
        // goes straight to the today branch.
        if (queryTime != null && !queryTime.equals(NumberUtils.LONG_ZERO)) {
            selectDate = new Date(queryTime);
        } else {
            selectDate = new Date();
        }

        Date startTime = DateUtil.getStartOfDay(selectDate);
        Date endTime = DateUtil.getEndOfDay(selectDate);
        List<WechatLessonInfo> lessonInfos = Lists.newArrayList();
        List<OrgClassLesson> lessons = orgClassLessonDao.getOrgClassLessonsByStartTime(startTime, endTime, null);

        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "id");
            List<ClassCourseDetail> details = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
            if (CollectionUtils.isNotEmpty(details)) {
                Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(details, "id");
                List<EnrollStudentLesson> studentLessons = enrollStudentLessonDao.getEnrollStudentLessons(studentId,
                        classCourseDetailIds);
                if (CollectionUtils.isNotEmpty(studentLessons)) {
                    Set<Long> courseDetailIds = BaseUtils.getPropertiesList(studentLessons,
                            "classCourseDetailId");
                    // Only the lessonId property is requested, because these details serve only to
                    // map the student's enrollments back to lesson ids.
                    List<ClassCourseDetail> courseDetails = classCourseDetailDao.getByIds(courseDetailIds,
                            "lessonId");
                    if (CollectionUtils.isNotEmpty(courseDetails)) {
                        // lessonIds is narrowed from all of the day's lessons to just this
                        // student's lessons, so the comment lookup in wrap covers only those.
                        lessonIds = BaseUtils.getPropertiesList(courseDetails, "lessonId");
                        lessonInfos = wechatCommonService.getLessonInfosByLessonIds(lessonIds);
                    }
                }
            }
            // wrap runs whenever the day has any lessons. If the student has none of them,
            // lessonInfos is still empty, and wrap only performs the comment query over the day's
            // lesson ids.
            wrap(lessonInfos, studentId, lessonIds);
        }
        return lessonInfos;
    }

    /**
     * For each lesson, if a comment exists for this student and lesson, it sets the lesson's
     * students to a one-element list holding a WechatStudentInfo that carries only the comment
     * DTO. Lessons without a comment keep whatever students value they already had.
     */
    void wrap(List<WechatLessonInfo> lessonInfos, long studentId, Collection<Long> lessonIds) {
        List<WechatStudentInfo> lessonStudents = null;
        Map<Long, TeacherStudentComment> cache = getAndCacheComment(studentId, lessonIds);
        for (WechatLessonInfo lessonInfo : lessonInfos) {
            TeacherStudentComment comment = cache.get(lessonInfo.getId());
            // A new list is created for each lesson so no two lesson DTOs share the same students
            // list.
            lessonStudents = Lists.newArrayList();
            if (comment != null) {
                TeacherStudentCommentDto commentDto = TeacherStudentCommentDto.toDto(comment);
                WechatStudentInfo info = new WechatStudentInfo();
                info.setComment(commentDto);
                lessonStudents.add(info);
                lessonInfo.setStudents(lessonStudents);
            }
        }
    }

    /**
     * Loads the student's teacher comments for the given lessons in one query and indexes them by
     * lessonId. An empty map is returned when there are none, so callers can call get without a
     * null check.
     */
    Map<Long, TeacherStudentComment> getAndCacheComment(long studentId, Collection<Long> lessonIds) {
        List<TeacherStudentComment> comments = this.teacherStudentCommentDao.getCommentByStudentIdAndLessonIds(
                studentId, lessonIds);
        Map<Long, TeacherStudentComment> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(comments)) {
            cache = BaseUtils.listToMap(comments, "lessonId");
        }
        return cache;
    }

    /**
     * Range variant used for feedback listing. It covers the start of startTime's day through the
     * end of endTime's day. Unlike the single-day variant, it attaches no comments.
     */
    @Override
    public List<WechatLessonInfo> getLessonInfoByStudent(long studentId, Long startTime, Long endTime) {
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }

        // A null bound means now. For example, a startTime at 15:30 on some day with a null
        // endTime covers from midnight of that day to the end of today.
        Date start = DateUtil.getStartOfDay(new Date(startTime != null ? startTime : System.currentTimeMillis()));
        Date end = DateUtil.getEndOfDay(new Date(endTime != null ? endTime : System.currentTimeMillis()));
        List<WechatLessonInfo> lessonInfos = Lists.newArrayList();
        List<OrgClassLesson> lessons = orgClassLessonDao.getOrgClassLessonsByStartTime(start, end, null);

        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "id");
            List<ClassCourseDetail> details = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
            if (CollectionUtils.isNotEmpty(details)) {
                Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(details, "id");
                List<EnrollStudentLesson> studentLessons = enrollStudentLessonDao.getEnrollStudentLessons(studentId,
                        classCourseDetailIds);
                if (CollectionUtils.isNotEmpty(studentLessons)) {
                    Set<Long> courseDetailIds = BaseUtils.getPropertiesList(studentLessons,
                            "classCourseDetailId");
                    List<ClassCourseDetail> courseDetails = classCourseDetailDao.getByIds(courseDetailIds,
                            "lessonId");
                    if (CollectionUtils.isNotEmpty(courseDetails)) {
                        lessonIds = BaseUtils.getPropertiesList(courseDetails, "lessonId");
                        lessonInfos = wechatCommonService.getLessonInfosByLessonIds(lessonIds);
                    }
                }
            }
        }
        return lessonInfos;
    }

    /**
     * Lists every class in which the student has an enrolled lesson of any status. Building the
     * DTOs is delegated to WechatCommonService. The result is an empty list when there are no
     * enrollments.
     */
    @Override
    public List<WechatClassInfo> getClassInfosByStudent(long studentId) {
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        List<WechatClassInfo> classInfos = Lists.newArrayList();
        List<EnrollStudentLesson> studentLessons = enrollStudentLessonDao.getClassStudentLesson(studentId, null, null);
        if (CollectionUtils.isNotEmpty(studentLessons)) {
            Set<Long> classIds = BaseUtils.getPropertiesList(studentLessons, "classId");
            classInfos = wechatCommonService.getClassInfosByClassIds(classIds);
        }
        return classInfos;
    }

    /**
     * Builds one course record per enroll-course row reached from the student's consumed lessons.
     * Each record carries the consumed lesson count and the total lesson count for that course.
     * For example, if course 5 has 3 lessons in CONSUM status out of 10, it gets consumerCount 3
     * and totalCount 10.
     */
    @Override
    public List<WechatCourseInfo> getCourseRecordsByStudent(long studentId) {
        List<WechatCourseInfo> courseInfos = Lists.newArrayList();
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        List<EnrollStudentLesson> classLessons = enrollStudentLessonDao.getClassStudentLesson(studentId, null,
                Sets.newHashSet(StudentLessonStatus.CONSUM.getStatus()));
        if (CollectionUtils.isNotEmpty(classLessons)) {
            Set<Long> enrollIds = BaseUtils.getPropertiesList(classLessons, "enrollId");
            List<EnrollCourse> enrollCourses = enrollCourseDao.getEnrollCourseByPagination(enrollIds, null);
            Set<Long> courseIds = BaseUtils.getPropertiesList(enrollCourses, "courseId");
            // Both count maps come from the same DAO method. The first is filtered to CONSUM
            // status, and the second passes null for the status filter to count all lessons of the
            // course.
            Map<Long, Integer> consumLessonCountMap = enrollStudentLessonDao.getConsumLessonCountOfCourse(studentId,
                    courseIds, Sets.newHashSet(StudentLessonStatus.CONSUM.getStatus()));
            Map<Long, Integer> totalLessonCountMap = enrollStudentLessonDao.getConsumLessonCountOfCourse(studentId,
                    courseIds, null);
            // The loop runs over enroll-course rows, so a course reached through two enrollments
            // appears twice with identical counts.
            for (EnrollCourse course : enrollCourses) {
                WechatCourseInfo courseInfo = new WechatCourseInfo();
                // A course missing from a count map gets 0 instead of null.
                courseInfo
                        .setConsumerCount(consumLessonCountMap.get(course.getCourseId()) == null ? NumberUtils.INTEGER_ZERO
                                : consumLessonCountMap.get(course.getCourseId()));
                courseInfo.setTotalCount(totalLessonCountMap.get(course.getCourseId()) == null ? NumberUtils.INTEGER_ZERO
                        : totalLessonCountMap.get(course.getCourseId()));
                courseInfo.setCourseId(course.getCourseId());
                courseInfo.setCourseName(course.getCourseName());
                courseInfo.setCourseType(course.getCourseType());
                // CourseType.get can yield null for an unrecognised type code, and in that case
                // the label is left null.
                courseInfo.setCourseTypeStr(CourseType.get(course.getCourseType()) == null ? null : CourseType.get(
                        course.getCourseType()).getLabel());
                courseInfos.add(courseInfo);
            }
        }
        return courseInfos;
    }

    /**
     * Lists the lessons the student has consumed in one course. It first checks that both the
     * student and the course exist, then maps consumed enrollments to course details, then to
     * lesson ids, and finally to lesson DTOs. No comments are attached.
     */
    @Override
    public List<WechatLessonInfo> getLessonRecordByCourse(long studentId, long courseId) {
        List<WechatLessonInfo> lessonInfos = Lists.newArrayList();
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        Course course = this.courseDao.getById(courseId);
        if (course == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "课程不存在");
        }
        List<EnrollStudentLesson> studentLessons = enrollStudentLessonDao.getCourseStudentLesson(studentId, courseId,
                Sets.newHashSet(StudentLessonStatus.CONSUM.getStatus()));
        if (CollectionUtils.isNotEmpty(studentLessons)) {
            Set<Long> courseDetailIds = BaseUtils.getPropertiesList(studentLessons,
                    "classCourseDetailId");
            List<ClassCourseDetail> courseDetails = classCourseDetailDao.getByIds(courseDetailIds,
                    "lessonId");
            if (CollectionUtils.isNotEmpty(courseDetails)) {
                Set<Long> lessonIds = BaseUtils.getPropertiesList(courseDetails, "lessonId");
                lessonInfos = wechatCommonService.getLessonInfosByLessonIds(lessonIds);
            }
        }
        return lessonInfos;
    }

    /**
     * Returns every feedback row, overall and per task, that the student has on the given day,
     * each with its picture URLs filled in. A null argument fails the Preconditions check with an
     * IllegalArgumentException.
     */
    @Override
    public List<WechatStudentFeedback> getWechatStudentFeedback(Long studentId, Long date) {
        Preconditions.checkArgument(studentId != null, "studentId is null");
        Preconditions.checkArgument(date != null, "date is null");
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        List<WechatStudentFeedback> wechatStudentFeedbacks = Lists.newArrayList();
        // DateUtils.truncate rounds down to midnight in the JVM's default time zone, which matches
        // how editFeedback stores feedbackDate.
        Date feedbackDate = DateUtils.truncate(new Date(date), Calendar.DATE);
        List<StudentFeedback> feedbacks = this.studentFeedbackDao.getStudentFeedback(studentId, feedbackDate);
        for (StudentFeedback studentFeedback : feedbacks) {
            wechatStudentFeedbacks.add(WechatStudentFeedback.from(studentFeedback));
        }
        populatePics(wechatStudentFeedbacks);
        return wechatStudentFeedbacks;
    }

    /**
     * Flattens the day's learning tasks into one row per subtask, so a task without subtasks
     * produces no rows. The date is truncated to local midnight to match the stored task date.
     */
    @Override
    public List<WechatLearningTask> getWechatStudentLearningTask(Long studentId, Long date) {
        List<WechatLearningTask> wechatLearningTasks = Lists.newArrayList();
        Date taskDate = DateUtils.truncate(new Date(date), Calendar.DATE);
        List<StudentLearningTask> learningTasks = this.learningTaskDao.getLearningTaskList(studentId, taskDate);
        if (CollectionUtils.isNotEmpty(learningTasks)) {
            Set<Long> taskIds = BaseUtils.getPropertiesList(learningTasks, "id");
            // All subtasks for the day's tasks are loaded in one batch and grouped by task id,
            // avoiding one query per task.
            Map<Long, List<StudentLearningSubtask>> subtaskCache = this.learningSubtaskDao.getAndCacheByTaskIds(taskIds);
            for (StudentLearningTask learningTask : learningTasks) {
                List<StudentLearningSubtask> subtasks = subtaskCache.get(learningTask.getId());
                if (CollectionUtils.isNotEmpty(subtasks)) {
                    for (StudentLearningSubtask subtask : subtasks) {
                        WechatLearningTask wechatLearningTask = new WechatLearningTask();
                        wechatLearningTask.setLearningTaskId(learningTask.getId());
                        wechatLearningTask.setLearningSubtaskId(subtask.getId());
                        wechatLearningTask.setLearningSubtaskType(subtask.getType());
                        wechatLearningTask.setLearningSubtaskTypeStr(LearningSubtaskType.get(subtask.getType())
                                .getName());
                        wechatLearningTask.setContent(subtask.getContent());
                        wechatLearningTask.setStartTime(learningTask.getStartTime().getTime());
                        wechatLearningTask.setEndTime(learningTask.getEndTime().getTime());
                        // Shows the task's time span as HH:mm~HH:mm, for example 09:00~10:30.
                        // Every subtask row repeats its parent task's times.
                        wechatLearningTask.setTimeRangeStr(String.format(
                                "%s~%s",
                                BaseUtils.getFormatTime(learningTask.getStartTime(), "HH:mm"),
                                BaseUtils.getFormatTime(learningTask.getEndTime(), "HH:mm")));
                        wechatLearningTasks.add(wechatLearningTask);
                    }
                }
            }
        }
        return wechatLearningTasks;
    }

    /**
     * Resolves each feedback's comma-separated storage ids into picture URLs. It parses the ids,
     * makes one batched storage lookup, builds a URL for each stored file, and writes the URLs
     * joined by commas into pics. Feedback with blank storageIds is left untouched.
     */
    private void populatePics(List<WechatStudentFeedback> wechatStudentFeedbacks) {
        Set<Long> storageIds = Sets.newHashSet();
        // Maps each feedback id to its own parsed ids, so that after the shared lookup each
        // feedback receives only its own pictures.
        Map<Long, Set<Long>> feedback2StorageIds = Maps.newHashMap();
        for (WechatStudentFeedback studentFeedback : wechatStudentFeedbacks) {
            if (StringUtils.isNotBlank(studentFeedback.getStorageIds())) {
                Set<Long> storageIdsOfFeedback = Sets.newHashSet();
                feedback2StorageIds.put(studentFeedback.getId(), storageIdsOfFeedback);
                String[] storageIdStrArray = studentFeedback.getStorageIds().split(",");
                if (null != storageIdStrArray) {
                    for (String storageIdStr : storageIdStrArray) {
                        try {
                            // Long.parseLong accepts no surrounding spaces. For example, "12,abc,
                            // 15" yields only 12, because both "abc" and " 15" are skipped by the
                            // catch.
                            Long storageId = Long.parseLong(storageIdStr);
                            storageIds.add(storageId);
                            storageIdsOfFeedback.add(storageId);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(storageIds)) {
            // One query covers the ids of every feedback. Ids with no storage row simply get no
            // URL.
            List<Storage> storages = this.storageDao.getByIds(storageIds);
            Map<Long, String> storageid2Pic = Maps.newHashMap();
            for (Storage storage : storages) {
                storageid2Pic.put(storage.getId(),
                        StorageUtil.constructUrl(storage.getFid(), storage.getSn(), storage.getMimetype()));
            }
            for (WechatStudentFeedback studentFeedback : wechatStudentFeedbacks) {
                Set<Long> storageIdsOfFeedback = feedback2StorageIds.get(studentFeedback.getId());
                if (CollectionUtils.isNotEmpty(storageIdsOfFeedback)) {
                    StringBuilder picBuilder = new StringBuilder();
                    // Iteration follows HashSet order, so URLs need not appear in the order the
                    // ids were written, and duplicate ids produce one URL.
                    for (Long storageId : storageIdsOfFeedback) {
                        String pic = storageid2Pic.get(storageId);
                        if (StringUtils.isNotBlank(pic)) {
                            // Each URL is written with a leading comma, and the first comma is
                            // removed afterwards, so "url1,url2" comes out without a stray
                            // separator.
                            picBuilder.append(",");
                            picBuilder.append(pic);
                        }
                    }
                    if (picBuilder.length() > 0) {
                        picBuilder.deleteCharAt(0);
                    }
                    // If none of a feedback's ids resolved to a URL, pics is set to an empty
                    // string.
                    studentFeedback.setPics(picBuilder.toString());
                }
            }
        }
    }

    /**
     * Saves a teacher's feedback for one student and day in a single transaction that rolls back
     * on any exception. The request DTOs are stamped first, then the day's stored rows are loaded
     * and matched. The overall row is matched by type and task rows by learning subtask id;
     * matched rows are updated and unmatched ones are created. Notifications go out only when the
     * request has a learning task list.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editFeedback(BaseLoginUser user, WechatStudentFeedbackDto feedbackReqDto) {
        Date feedbackDate = DateUtils.truncate(new Date(feedbackReqDto.getDate()), Calendar.DATE);

        // The request DTOs must be stamped before saving, because new rows are built from them by
        // toStudentFeedback. The overall row uses task and subtask id 0 and the OVERALL type.
        if (feedbackReqDto.getWechatStudentFeedback() != null) {
            feedbackReqDto.getWechatStudentFeedback().setStudentId(feedbackReqDto.getStudentId());
            feedbackReqDto.getWechatStudentFeedback().setFeedbackDate(feedbackDate.getTime());
            feedbackReqDto.getWechatStudentFeedback().setUserId(user.getUserId());
            feedbackReqDto.getWechatStudentFeedback().setFeedbackType(FeedbackType.OVERALL.getType());
            feedbackReqDto.getWechatStudentFeedback().setLearningTaskId(0L);
            feedbackReqDto.getWechatStudentFeedback().setLearningSubtaskId(0L);
        }

        if (CollectionUtils.isNotEmpty(feedbackReqDto.getLearningTaskList())) {
            for (WechatLearningTask learningTask : feedbackReqDto.getLearningTaskList()) {
                // Null entries and tasks without feedback are skipped both here and in the saving
                // loop, so the two loops act on the same items.
                if (null != learningTask && learningTask.getWechatStudentFeedback() != null) {
                    learningTask.getWechatStudentFeedback().setStudentId(feedbackReqDto.getStudentId());
                    learningTask.getWechatStudentFeedback().setFeedbackDate(feedbackDate.getTime());
                    learningTask.getWechatStudentFeedback().setUserId(user.getUserId());
                    learningTask.getWechatStudentFeedback().setFeedbackType(FeedbackType.TASK.getType());
                    learningTask.getWechatStudentFeedback().setLearningTaskId(learningTask.getLearningTaskId());
                    learningTask.getWechatStudentFeedback().setLearningSubtaskId(learningTask.getLearningSubtaskId());
                }
            }
        }

        // Existing rows are looked up by the same midnight-truncated date that was stamped on the
        // DTOs, so an update made on the same day finds them.
        List<StudentFeedback> feedbacks = studentFeedbackDao.getStudentFeedback(feedbackReqDto.getStudentId(),
                feedbackDate);
        StudentFeedback overall = null;
        Map<Long, StudentFeedback> feedbackMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(feedbacks)) {
            for (StudentFeedback feedback : feedbacks) {
                // If several OVERALL rows exist for the day, the last one read is the one updated.
                // Task rows are indexed by learningSubtaskId, and a later row with the same
                // subtask id replaces an earlier one.
                if (feedback.getFeedbackType() == FeedbackType.OVERALL.getType()) {
                    overall = feedback;
                } else {
                    feedbackMap.put(feedback.getLearningSubtaskId(), feedback);
                }
            }
        }


        if (feedbackReqDto.getWechatStudentFeedback() != null) {
            // An existing overall row keeps its identity and date, and only content, pictures,
            // score, author and update time are replaced. Without a stored row, a new one is built
            // from the stamped DTO.
            if (overall != null) {
                overall.setContent(feedbackReqDto.getWechatStudentFeedback().getContent());
                overall.setStorageIds(feedbackReqDto.getWechatStudentFeedback().getStorageIds());
                overall.setUserId(user.getUserId());
                overall.setUpdateTime(new Date());
                overall.setScore(feedbackReqDto.getWechatStudentFeedback().getScore());
            } else {
                overall = feedbackReqDto.getWechatStudentFeedback().toStudentFeedback();
            }
            studentFeedbackDao.saveOrUpdate(overall);
        }

        StudentFeedback studentFeedback = null;
        if (CollectionUtils.isNotEmpty(feedbackReqDto.getLearningTaskList())) {
            for (WechatLearningTask learningTask : feedbackReqDto.getLearningTaskList()) {
                if (null != learningTask && learningTask.getWechatStudentFeedback() != null) {
                    // Task feedback is matched only by subtask id within this student's day. For
                    // example, a subtask id not found among stored rows creates a new TASK row.
                    studentFeedback = feedbackMap.get(learningTask.getLearningSubtaskId());
                    WechatStudentFeedback wechatStudentFeedback = learningTask.getWechatStudentFeedback();
                    if (studentFeedback == null) {
                        studentFeedback = wechatStudentFeedback.toStudentFeedback();
                    } else {
                        studentFeedback.setScore(wechatStudentFeedback.getScore());
                        studentFeedback.setContent(wechatStudentFeedback.getContent());
                        studentFeedback.setStorageIds(wechatStudentFeedback.getStorageIds());
                        studentFeedback.setUserId(user.getUserId());
                        studentFeedback.setUpdateTime(new Date());
                    }
                    studentFeedbackDao.saveOrUpdate(studentFeedback);
                }
            }
            // The message text is the overall feedback's content, or an empty string when the
            // request carries no overall feedback.
            String content = feedbackReqDto.getWechatStudentFeedback() != null
                    ? feedbackReqDto.getWechatStudentFeedback().getContent() : "";
            long studentId = feedbackReqDto.getStudentId();
            String userName = user.getUserName();
            // Parents are notified first, then the staff user. sendWechatMsg catches every
            // Throwable, so a failed send is logged and does not roll back the saved feedback.
            sendTemplateMsgToParent(studentId, userName, content);
            sendTemplateMsgToAssistant(studentId, user, content);
        }
    }

    /**
     * Sends one template message. It does nothing for a blank openId. The greeting is chosen by
     * role, and roles other than STUDENT, PARENT or STAFF return without sending. The business
     * title and a numbered code fill keyword1 and keyword2, and the feedback content fills
     * keyword3.
     */
    void sendWechatMsg(String openId, String studentName, String userName, String content, int userRole,
            MessageBizType bizType, WechatTemplateMsgType templateType) {
        if (StringUtils.isNotBlank(openId)) {
            try {
                String first = "";
                if (userRole == UserRole.STUDENT.getRole()) {
                    first = String.format("%s同学，你好。%s老师对你的学习计划做了反馈，请登录学员中心查看详情", studentName, userName);
                } else if (userRole == UserRole.PARENT.getRole()) {
                    first = String.format("%s家长，您好。%s老师对%s的学习计划做了反馈，请登录家长中心查看详情", studentName, userName, studentName);
                } else if (userRole == UserRole.STAFF.getRole()) {
                    first = String.format("%s老师，您好。您对%s同学的学习计划做了反馈，详情请登录员工中心查看", userName, studentName);
                } else {
                    return;
                }
                String keyword1 = bizType.getTitle();
                // The business type number is zero-padded to three digits, so type 7 gives
                // "WEDO-007".
                String keyword2 = "WEDO-" + String.format("%03d", bizType.getType());
                String keyword3 = content;
                SendMsgRequest request = getMsgParam(openId, templateType, first, keyword1, keyword2, keyword3, "", "");
                if (log.isDebugEnabled()) {
                    log.debug("Send wechat message:{}", request);
                }
                this.msgSendService.sendMsg(request);
            } catch (Throwable e) {
                log.warn(
                        "Send wechat message to user failed, openId:{}, studentName:{}, userName:{}, content:{}",
                        openId, studentName, userName, content, e);
            }
        }
    }

    /**
     * Sends a STUDENT_NOTIFY message to each WeChat binding registered under the STUDENT role for
     * this student. The recipient's name is loaded from the student table by the binding's userId,
     * and bindings whose userId matches no student row are skipped.
     */
    void sendTemplateMsgToStudent(long studentId, String userName, String content) {
        List<WechatMobile> wechatStudents = this.wechatMobileDao.getWechatMobiles(null, studentId,
                UserRole.STUDENT.getRole());
        if (CollectionUtils.isNotEmpty(wechatStudents)) {
            Set<Long> studentIds = BaseUtils.getPropertiesList(wechatStudents, "userId");
            List<Student> students = this.studentDao.getByIds(studentIds, "id", "name");
            Map<Long, Student> cache = BaseUtils.listToMap(students, "id");
            for (WechatMobile wechatStudent : wechatStudents) {
                Student student = cache.get(wechatStudent.getUserId());
                if (student != null) {
                    sendWechatMsg(wechatStudent.getWeixinOpenId(), student.getName(), userName, content,
                            UserRole.STUDENT.getRole(), MessageBizType.STUDY_TASK_FEED_BACK,
                            WechatTemplateMsgType.STUDENT_NOTIFY);
                }
            }
        }
    }

    /**
     * Sends to each binding registered under the PARENT role for this student. The name comes from
     * the student table, looked up by the binding's userId, and the parent greeting fills both of
     * its name slots with that same name. Bindings without a matching student row receive nothing.
     */
    void sendTemplateMsgToParent(long studentId, String userName, String content) {
        List<WechatMobile> wechatStudents = this.wechatMobileDao.getWechatMobiles(null, studentId,
                UserRole.PARENT.getRole());
        if (CollectionUtils.isNotEmpty(wechatStudents)) {
            Set<Long> studentIds = BaseUtils.getPropertiesList(wechatStudents, "userId");
            List<Student> students = this.studentDao.getByIds(studentIds, "id", "name");
            Map<Long, Student> cache = BaseUtils.listToMap(students, "id");
            for (WechatMobile wechatStudent : wechatStudents) {
                Student student = cache.get(wechatStudent.getUserId());
                if (student != null) {
                    sendWechatMsg(wechatStudent.getWeixinOpenId(), student.getName(), userName, content,
                            UserRole.PARENT.getRole(), MessageBizType.STUDY_TASK_FEED_BACK,
                            WechatTemplateMsgType.STUDENT_NOTIFY);
                }
            }
        }
    }

    /**
     * Sends a STAFF_NOTIFY message only when the student record has an assistantId greater than
     * zero. The recipient is the user loaded by the calling user's id, and the message is sent
     * only if that user has a non-blank WeChat openId.
     */
    void sendTemplateMsgToAssistant(long studentId, BaseLoginUser user, String content) {
        Student student = this.studentDao.getById(studentId, "id", "name", "assistantId");
        if (student.getAssistantId() > 0L) {
            User assistant = this.userDao.getById(user.getUserId(), "id", "name", "weixinOpenId");
            if (assistant != null && StringUtils.isNotBlank(assistant.getWeixinOpenId())) {
                sendWechatMsg(assistant.getWeixinOpenId(), student.getName(), user.getUserName(), content,
                        UserRole.STAFF.getRole(), MessageBizType.STUDY_TASK_FEED_BACK,
                        WechatTemplateMsgType.STAFF_NOTIFY);
            }
        }
    }

    /**
     * Packs the template fields into the params map under fixed keys: first, keyword1 to keyword3,
     * remark and url. The callers in this class pass empty strings for url and remark.
     */
    private SendMsgRequest getMsgParam(String weixinOpenId, WechatTemplateMsgType msgType, String first,
            String keyword1, String keyword2, String keyword3, String url, String remark) {
        SendMsgRequest request = new SendMsgRequest();
        Map<String, Object> params = Maps.newHashMap();
        params.put("first", first);
        params.put("keyword1", keyword1);
        params.put("keyword2", keyword2);
        params.put("keyword3", keyword3);
        params.put("remark", remark);
        params.put("url", url);

        request.setWeixinOpenId(weixinOpenId);
        request.setTemplateType(msgType);
        request.setParams(params);

        return request;
    }

    /**
     * Lists only OVERALL feedback rows for the student in the request's time window, with paging
     * handled by the DAO through the page object. Unlike getWechatStudentFeedback, this method
     * does not fill picture URLs.
     */
    @Override
    public List<WechatStudentFeedback> getWechatStudentFeedbackByParams(WechatListFeedbackReq reqDto, PageDto page) {
        List<WechatStudentFeedback> wechatStudentFeedbacks = Lists.newArrayList();
        Map<String, Object> params = Maps.newHashMap();
        params.put("studentId", reqDto.getStudentId());
        params.put("startTime", reqDto.getStartTime());
        params.put("endTime", reqDto.getEndTime());
        params.put("feedbackType", FeedbackType.OVERALL.getType());
        List<StudentFeedback> feedbacks = this.studentFeedbackDao.getStudentFeedbackByParams(params, page);
        if (CollectionUtils.isNotEmpty(feedbacks)) {
            for (StudentFeedback feedback : feedbacks) {
                wechatStudentFeedbacks.add(WechatStudentFeedback.from(feedback));
            }
        }
        return wechatStudentFeedbacks;
    }

    /**
     * Builds one summary row per overall feedback. Each row holds the feedback's author name, that
     * day's sign-in and leave times, and the teachers of that day's lessons. The three sources are
     * joined by a day timestamp: feedbackDate at midnight, the sign-in's signinDate, and the
     * lesson start truncated to midnight. For example, feedback on one day matches a sign-in whose
     * signinDate holds the same midnight milliseconds.
     */
    @Override
    public List<WechatListFeedbackRespDto> listFeedbackRespDto(WechatListFeedbackReq reqDto, PageDto page) {
        List<WechatListFeedbackRespDto> feedbackRespDtoList = Lists.newArrayList();
        List<WechatStudentFeedback> feedbacks = getWechatStudentFeedbackByParams(reqDto, page);
        if (CollectionUtils.isNotEmpty(feedbacks)) {
            Set<Long> userIds = BaseUtils.getPropertiesList(feedbacks, "userId");
            // Author names are fetched in one batch, and a user with no matching row yields an
            // empty assistant name.
            List<User> users = this.userDao.getByIds(userIds, "id", "name");
            Map<Long, User> userMap = BaseUtils.listToMap(users, "id");

            Map<Long, StudentSignin> studentSigninMap = getStudentSignins(reqDto.getStudentId(), reqDto.getStartTime(),
                    reqDto.getEndTime());//key为时间

            Map<Long, StringBuffer> studentTeacherMap = getStudentTeachers(reqDto.getStudentId(), reqDto.getStartTime(),
                    reqDto.getEndTime());//key为时间

            for (WechatStudentFeedback feedback : feedbacks) {
                WechatListFeedbackRespDto feedbackRespDto = new WechatListFeedbackRespDto();
                feedbackRespDto.setFeedbackDate(feedback.getFeedbackDate());
                User assistant = userMap.get(feedback.getUserId());
                feedbackRespDto.setAssistantName(assistant != null ? assistant.getName() : "");

                StudentSignin studentSignin = studentSigninMap.get(feedback.getFeedbackDate());
                if (studentSignin != null) {
                    if (studentSignin.getSigninTime() != null) {
                        feedbackRespDto.setSigninTime(studentSignin.getSigninTime().getTime());
                    }
                    if (studentSignin.getLeaveTime() != null) {
                        feedbackRespDto.setLeaveTime(studentSignin.getLeaveTime().getTime());
                    }
                }
                // A day with lessons but no named teacher maps to an empty buffer, so teacherStr
                // becomes an empty string rather than staying unset.
                StringBuffer teacherStr = studentTeacherMap.get(feedback.getFeedbackDate());
                if (teacherStr != null) {
                    feedbackRespDto.setTeacherStr(teacherStr.toString());
                }
                feedbackRespDtoList.add(feedbackRespDto);
            }
        }
        return feedbackRespDtoList;
    }

    /**
     * Groups the student's lessons in the range by calendar day, keyed by midnight milliseconds,
     * and joins distinct teacher names with commas. Lessons without a start time are ignored.
     */
    private Map<Long, StringBuffer> getStudentTeachers(Long studentId, Long startTime, Long endTime) {
        List<WechatLessonInfo> wechatLessonInfos = getLessonInfoByStudent(studentId, startTime, endTime);

        Map<Long, StringBuffer> teacherStrMap = Maps.newHashMap();//key为时间

        for (WechatLessonInfo lessonInfo : wechatLessonInfos) {
            if (lessonInfo.getStartTime() != null) {
                Long lessonDate = DateUtils.truncate(new Date(lessonInfo.getStartTime()), Calendar.DATE).getTime();
                StringBuffer teacher = teacherStrMap.get(lessonDate);
                if (teacher == null) {
                    teacher = new StringBuffer();
                    teacherStrMap.put(lessonDate, teacher);
                }
                if (StringUtils.isNotBlank(lessonInfo.getTeacherName())) {
                    if (teacher.length() == 0) {
                        teacher.append(lessonInfo.getTeacherName());
                    } else if (-1 == teacher.indexOf(lessonInfo.getTeacherName())) {
                        teacher.append(",").append(lessonInfo.getTeacherName());
                    }
                }
            }
        }
        return teacherStrMap;
    }

    /**
     * Loads the student's sign-ins for the range and indexes them by signinDate milliseconds. If
     * two sign-ins share a date, the later one in the result list replaces the earlier one.
     */
    private Map<Long, StudentSignin> getStudentSignins(Long studentId, Long startTime, Long endTime) {
        Map<Long, StudentSignin> studentSigninMap = Maps.newHashMap();

        Map<String, Object> params = Maps.newHashMap();
        params.put("studentId", studentId);
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        List<StudentSignin> studentSignins = this.studentSigninDao.getStudentSigninByParams(params, null);
        if (CollectionUtils.isNotEmpty(studentSignins)) {
            for (StudentSignin studentSignin : studentSignins) {
                studentSigninMap.put(studentSignin.getSigninDate().getTime(), studentSignin);
            }
        }
        return studentSigninMap;
    }

}
