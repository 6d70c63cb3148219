/*
 * Implements the enrollment-record service. It searches enrollment records by student, course and
 * time filters, creates and edits enrollments with their per-course rows, discards them, takes
 * final payments on deposits, and serves refund views, refund applications and a student's course
 * and lesson views. Money is stored as integers scaled by BizConf.ONE_YUAN_TO_FEN and divided back
 * to two decimals for display. The main path is saveOrUpdate → add → saveEnrollCourse →
 * cascadeOperation: once an enrollment is paid in full, at creation or later in finalPay, each
 * course is expanded into per-lesson rows, wrapConsumePrice splits the prices across them, 1v1
 * courses go into an automatically created class, and staff are notified. Edit and discard work
 * back over those rows and refuse changes once lessons are consumed or courses refunded. The class
 * keeps no state beyond its injected DAOs and services, and every method marked @Transactional
 * rolls back on any exception.
 */
package com.ixtavan.wedo.sal.finance.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ApplyType;
import com.ixtavan.wedo.common.enums.AuditStatus;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ClassStatus;
import com.ixtavan.wedo.common.enums.ClassStudentRecordType;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.DiscountType;
import com.ixtavan.wedo.common.enums.EnrollStatus;
import com.ixtavan.wedo.common.enums.EnrollType;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.PayType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassSchoolDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassStudentRecordDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.impl.course.ClassCourse;
import com.ixtavan.wedo.dal.edu.po.Class;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.edu.po.ClassSchool;
import com.ixtavan.wedo.dal.edu.po.ClassStudentRecord;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.edu.po.CourseDetail;
import com.ixtavan.wedo.dal.finance.dao.EnrollCourseDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollRecordDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollRefundRecordDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.dto.EnrollCourseStatisticsDto;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollCourseDetail;
import com.ixtavan.wedo.dal.finance.po.EnrollRecord;
import com.ixtavan.wedo.dal.finance.po.EnrollRefundRecord;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.message.dao.AuditRecordDao;
import com.ixtavan.wedo.dal.message.po.AuditRecord;
import com.ixtavan.wedo.dal.office.dao.EnrollCourseCommentDao;
import com.ixtavan.wedo.dal.office.po.EnrollCourseComment;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgLessonConflictDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.student.dao.EnrollStudentSnapshotDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.EnrollStudentSnapshot;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.common.service.UserCommonService;
import com.ixtavan.wedo.sal.finance.dto.EnrollConsumInfoDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollCourseAddDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollCourseInfoDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollCourseListDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollPayInfoDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordAddDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordCourseListDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordDetailDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRecordListDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollRefundDetailDto;
import com.ixtavan.wedo.sal.finance.dto.EnrollStudentInfoDto;
import com.ixtavan.wedo.sal.finance.dto.RefundListResp;
import com.ixtavan.wedo.sal.finance.dto.RefundReq;
import com.ixtavan.wedo.sal.finance.dto.SearchEnrollRecordReq;
import com.ixtavan.wedo.sal.finance.dto.StudentCourseLessonDto;
import com.ixtavan.wedo.sal.finance.dto.StudentCourseListDto;
import com.ixtavan.wedo.sal.finance.service.EnrollRecordService;
import com.ixtavan.wedo.sal.message.service.MessageSendService;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class EnrollRecordServiceImpl implements EnrollRecordService {

    private static final Logger log = LoggerFactory.getLogger(EnrollRecordServiceImpl.class);
    /**
     * Template for one course entry in the enrollment notification. cascadeOperation fills its
     * five placeholders with course name, original price, discount type label, discount amount and
     * amount due, the prices as two-decimal values, and appends one entry per course.
     */
    private static final String ENROLL_FORMAT =
            "{课程%s，原价：￥%.2f；优惠：%s，直减￥%.2f，实收：￥%.2f}";

    @Autowired
    private EnrollRecordDao enrollRecordDao;

    @Autowired
    private EnrollCourseDao enrollCourseDao;

    @Autowired
    private SchoolDao schoolDao;

    @Autowired
    private StudentDao studentDao;

    @Autowired
    private ClassCourseDao classCourseDao;

    @Autowired
    private ClassSchoolDao classSchoolDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private ClassDao classDao;

    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;

    @Autowired
    private OrgClassLessonDao orgClassLessonDao;

    @Autowired
    private ClassStudentRecordDao classStudentRecordDao;

    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;

    @Autowired
    private EnrollRefundRecordDao enrollRefundRecordDao;

    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;

    @Autowired
    private AuditRecordDao auditRecordDao;

    @Autowired
    private CourseDao courseDao;

    @Autowired
    private CourseDetailDao courseDetailDao;

    @Autowired
    private OrgLessonConflictDao orgLessonConflictDao;

    @Autowired
    private MessageSendService messageSendService;

    @Autowired
    private UserCommonService userCommonService;

    @Autowired
    private EnrollStudentSnapshotDao enrollStudentSnapshotDao;

    @Autowired
    private EnrollCourseCommentDao enrollCourseCommentDao;

    /**
     * Admin-wide enrollment search. Student-level filters (keyword, school, channel, market,
     * adviser) are first resolved to a student id set, and a course filter to a set of enroll ids.
     * The two sets then pick one of four dao queries, where an empty set means no filter rather
     * than no match. For that reason, a filter that was applied but matched nothing returns an
     * empty list at once instead of falling through.
     */
    @Override
    public List<EnrollRecordListDto> searchEnrollRecord(SearchEnrollRecordReq params, PageDto pageDto) {
        List<Student> students = Lists.newArrayList();
        Set<Long> studentIds = Sets.newHashSet();
        Set<Long> ids = Sets.newHashSet();
        // Only positive school and channel ids count as filters, while a non-null market or
        // adviser id counts whatever its value. When no filter applies, students stays empty and
        // extractAndPackage later loads the students from the records instead.
        if (StringUtils.isNotEmpty(params.getQuery()) || (params.getSchoolId() != null && params.getSchoolId() > 0)
                || (params.getChannelType() != null && params.getChannelType() > 0)
                || params.getMarketId() != null
                || params.getAdviserId() != null) {
            students = studentDao.searchEnrolledStudentByParams(params.getQuery(), params.getSchoolId(), params.getChannelType(), params.getMarketId(), params.getAdviserId(), null, null);
            studentIds = BaseUtils.<Student, Long>getPropertiesList(students, "id");
            if (CollectionUtils.isEmpty(studentIds)) {
                return Lists.newArrayList();
            }
        }
        // getEnrollCourseByCourseId returns an empty list for a null course id, so without a
        // course filter ids stays empty. A course id that matches no enroll course ends the search
        // with an empty list if it is positive. A zero or negative id falls through as if no
        // course filter were given.
        List<EnrollCourse> courses = getEnrollCourseByCourseId(params.getCourseId());
        if (CollectionUtils.isNotEmpty(courses)) {
            ids = BaseUtils.<EnrollCourse, Long>getPropertiesList(courses, "enrollId");
        } else if (params.getCourseId() != null && params.getCourseId() > 0) {
            return Lists.newArrayList();
        }
        List<EnrollRecord> records = Lists.newArrayList();
        Date startTime = params.getStartTime() != null ? new Date(params.getStartTime()) : null;
        Date endTime = params.getEndTime() != null ? new Date(params.getEndTime()) : null;
        // Start and end arrive as epoch milliseconds. Equal bounds, for example both at noon of
        // one day, are widened to the start and end of that day, so they match the whole day
        // rather than a single instant.
        if (startTime != null && endTime != null && startTime.getTime() == endTime.getTime()) {
            startTime = DateUtil.getStartOfDay(startTime);
            endTime = DateUtil.getEndOfDay(endTime);
        }
        // With both sets non-empty, the query filters by student and enroll id together. One set
        // alone uses the dao method for that set, and neither uses the unfiltered query. pageDto
        // goes to whichever query runs, so paging counts enrollment records.
        if (CollectionUtils.isNotEmpty(studentIds) && CollectionUtils.isNotEmpty(ids)) {
            records = enrollRecordDao.searchEnrollRecord(studentIds, ids, params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        } else if (CollectionUtils.isNotEmpty(studentIds) && CollectionUtils.isEmpty(ids)) {
            records = enrollRecordDao.searchEnrollRecordBySids(studentIds, params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        } else if (CollectionUtils.isEmpty(studentIds) && CollectionUtils.isNotEmpty(ids)) {
            records = enrollRecordDao.searchEnrollRecordByIds(ids, params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        } else {
            records = enrollRecordDao.searchEnrollRecord(params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        }
        // The matched course list is passed on so that, under a course filter, each record's
        // course list holds only the matching courses.
        return extractAndPackage(students, courses, records);
    }

    /**
     * Variant limited to the logged-in user's students. searchStudentByParams is always called
     * with the current user id as its last argument, so the student set is always a filter and an
     * empty result ends the search. Since studentIds is non-empty past that return, only the first
     * two dao branches below can run. The course and time handling matches searchEnrollRecord.
     */
    @Override
    public List<EnrollRecordListDto> searchMyEnrollRecord(SearchEnrollRecordReq params, PageDto pageDto) {
        Long userId = LoginUtil.getCurrentUser().getUserId();
        Set<Long> studentIds = Sets.newHashSet();
        Set<Long> ids = Sets.newHashSet();
        List<Student> students = studentDao.searchStudentByParams(params.getQuery(), params.getSchoolId(), params.getChannelType(), null, userId);
        studentIds = BaseUtils.<Student, Long>getPropertiesList(students, "id");
        if (CollectionUtils.isEmpty(studentIds)) {
            return Lists.newArrayList();
        }
        List<EnrollCourse> courses = getEnrollCourseByCourseId(params.getCourseId());
        if (CollectionUtils.isNotEmpty(courses)) {
            ids = BaseUtils.<EnrollCourse, Long>getPropertiesList(courses, "enrollId");
        } else if (params.getCourseId() != null && params.getCourseId() > 0) {
            return Lists.newArrayList();
        }

        List<EnrollRecord> records = Lists.newArrayList();
        Date startTime = params.getStartTime() != null ? new Date(params.getStartTime()) : null;
        Date endTime = params.getEndTime() != null ? new Date(params.getEndTime()) : null;
        if (startTime != null && endTime != null && startTime.getTime() == endTime.getTime()) {
            startTime = DateUtil.getStartOfDay(startTime);
            endTime = DateUtil.getEndOfDay(endTime);
        }
        if (CollectionUtils.isNotEmpty(studentIds) && CollectionUtils.isNotEmpty(ids)) {
            records = enrollRecordDao.searchEnrollRecord(studentIds, ids, params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        } else if (CollectionUtils.isNotEmpty(studentIds) && CollectionUtils.isEmpty(ids)) {
            records = enrollRecordDao.searchEnrollRecordBySids(studentIds, params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        } else if (CollectionUtils.isEmpty(studentIds) && CollectionUtils.isNotEmpty(ids)) {
            records = enrollRecordDao.searchEnrollRecordByIds(ids, params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        } else {
            records = enrollRecordDao.searchEnrollRecord(params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        }
        return extractAndPackage(students, courses, records);
    }


    /**
     * Search limited to an explicit list of student ids from the request. Ids that load no student
     * shrink the set, and if none load, an empty list is returned.
     */
    @Override
    public List<EnrollRecordListDto> searchStudentEnrollRecord(SearchEnrollRecordReq params, PageDto pageDto) {
        Set<Long> studentIds = Sets.newHashSet();
        List<Student> students = Lists.newArrayList();
        Set<Long> enrollIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(params.getStudentIds())) {
            students = studentDao.getByIds(params.getStudentIds());
            studentIds = BaseUtils.<Student, Long>getPropertiesList(students, "id");
            if (CollectionUtils.isEmpty(studentIds)) {
                return Lists.newArrayList();
            }
        }
        List<EnrollCourse> courses = getEnrollCourseByCourseId(params.getCourseId());
        if (CollectionUtils.isNotEmpty(courses)) {
            enrollIds = BaseUtils.<EnrollCourse, Long>getPropertiesList(courses, "enrollId");
        } else if (params.getCourseId() != null && params.getCourseId() > 0) {
            return Lists.newArrayList();
        }
        List<EnrollRecord> records = Lists.newArrayList();
        Date startTime = params.getStartTime() != null ? new Date(params.getStartTime()) : null;
        Date endTime = params.getEndTime() != null ? new Date(params.getEndTime()) : null;
        // Unlike the other two searches, any pair of bounds is widened to whole days, not only
        // equal ones. A start at 10:00 on one day and an end at 09:00 two days later cover the
        // first day's start through the third day's end.
        if (startTime != null && endTime != null) {
            startTime = DateUtil.getStartOfDay(startTime);
            endTime = DateUtil.getEndOfDay(endTime);
        }
        if (CollectionUtils.isNotEmpty(studentIds) && CollectionUtils.isNotEmpty(enrollIds)) {
            records = enrollRecordDao.searchEnrollRecord(studentIds, enrollIds, params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        } else if (CollectionUtils.isNotEmpty(studentIds) && CollectionUtils.isEmpty(enrollIds)) {
            records = enrollRecordDao.searchEnrollRecordBySids(studentIds, params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        } else if (CollectionUtils.isEmpty(studentIds) && CollectionUtils.isNotEmpty(enrollIds)) {
            records = enrollRecordDao.searchEnrollRecordByIds(enrollIds, params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        } else {
            records = enrollRecordDao.searchEnrollRecord(params.getPayType(), params.getStatus(), startTime, endTime, pageDto);
        }
        return extractAndPackage(students, courses, records);
    }

    /**
     * Turns records into list rows using four lookup maps built in batch rather than one query per
     * record. The student map must come first, because the user and school maps are derived from
     * its students. An empty record list returns an empty result without any lookup.
     */
    List<EnrollRecordListDto> extractAndPackage(List<Student> students, List<EnrollCourse> courses, List<EnrollRecord> records) {
        List<EnrollRecordListDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(records)) {
            Map<Long, Student> studentCache = getAndCacheStudent(students, records);
            Map<Long, List<EnrollCourse>> courseCache = getAndCacheCourse(courses, records);
            Map<Long, User> userCache = getAndCacheUser(studentCache);
            Map<Long, School> schoolCache = getAndCacheSchool(studentCache);
            for (EnrollRecord record : records) {
                EnrollRecordListDto item = EnrollRecordListDto.convertToDto(studentCache, courseCache, userCache, schoolCache, record);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Loads only id and name of the schools referenced by the cached students' schoolId, keyed by
     * school id. An empty dao result leaves an empty map.
     */
    Map<Long, School> getAndCacheSchool(Map<Long, Student> studentCache) {
        Map<Long, School> cache = Maps.newHashMap();
        Collection<Student> students = studentCache.values();
        Set<Long> schoolIds = BaseUtils.<Student, Long>getPropertiesList(students, "schoolId");
        List<School> schools = schoolDao.getByIds(schoolIds, "id", "name");
        if (CollectionUtils.isNotEmpty(schools)) {
            cache = BaseUtils.<School, Long>listToMap(schools, "id");
        }
        return cache;
    }

    /**
     * Gathers the adviser, assistant, creator, tmk and market user ids of every cached student,
     * skipping values not above zero, and loads id and name for that set in one query. The set
     * drops duplicates when one user holds several roles. No students, or no positive ids, returns
     * an empty map without a query.
     */
    Map<Long, User> getAndCacheUser(Map<Long, Student> studentCache) {
        Set<Long> userIds = Sets.newHashSet();
        Map<Long, User> cache = Maps.newHashMap();
        if (!studentCache.isEmpty()) {
            for (Student student : studentCache.values()) {
                if (student.getAdviserId() > 0) {
                    userIds.add(student.getAdviserId());
                }
                if (student.getAssistantId() > 0) {
                    userIds.add(student.getAssistantId());
                }
                if (student.getCreatorId() > 0) {
                    userIds.add(student.getCreatorId());
                }
                if (student.getTmkId() > 0) {
                    userIds.add(student.getTmkId());
                }
                if (student.getMarketId() > 0) {
                    userIds.add(student.getMarketId());
                }
            }
            if (CollectionUtils.isNotEmpty(userIds)) {
                List<User> users = userDao.getByIds(userIds, "id", "name");
                cache = BaseUtils.<User, Long>listToMap(users, "id");
            }
        }
        return cache;
    }

    /**
     * Uses the caller's pre-filtered students when there are any; otherwise loads the students
     * referenced by the records' studentId. The map is keyed by student id.
     */
    Map<Long, Student> getAndCacheStudent(List<Student> students, List<EnrollRecord> records) {
        Map<Long, Student> cache = Maps.newHashMap();
        if (CollectionUtils.isEmpty(students)) {
            Set<Long> studentIds = BaseUtils.<EnrollRecord, Long>getPropertiesList(records, "studentId");
            students = studentDao.getByIds(studentIds);
        }
        if (CollectionUtils.isNotEmpty(students)) {
            cache = BaseUtils.<Student, Long>listToMap(students, "id");
        }
        return cache;
    }

    /**
     * Maps enroll courses one to one into list dtos, keeping their order; the argument must not be
     * null.
     */
    List<EnrollCourseListDto> convertToCourse(List<EnrollCourse> courses) {
        List<EnrollCourseListDto> result = Lists.newArrayList();
        for (EnrollCourse course : courses) {
            EnrollCourseListDto item = EnrollCourseListDto.convertToDto(course);
            result.add(item);
        }
        return result;
    }

    /**
     * Builds a map from enrollId to enroll courses. Under a course filter, it reloads exactly the
     * matched enroll courses by id and groups them, so a record with several courses shows only
     * the matching ones. Without a filter, the dao returns the full course lists for the record
     * ids.
     */
    Map<Long, List<EnrollCourse>> getAndCacheCourse(List<EnrollCourse> courses, List<EnrollRecord> records) {
        Map<Long, List<EnrollCourse>> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(courses)) {
            Set<Long> courseIds = BaseUtils.<EnrollCourse, Long>getPropertiesList(courses, "id");
            List<EnrollCourse> result = enrollCourseDao.getByIds(courseIds);
            if (CollectionUtils.isNotEmpty(result)) {
                for (EnrollCourse course : result) {
                    Long enrollId = course.getEnrollId();
                    // The first course seen for an enrollment starts a new list and later ones are
                    // appended. Courses for enroll ids 7, 7, 9 give a two-course list under 7 and
                    // a one-course list under 9.
                    if (cache.containsKey(enrollId)) {
                        cache.get(enrollId).add(course);
                    } else {
                        List<EnrollCourse> subList = Lists.newArrayList(course);
                        cache.put(enrollId, subList);
                    }

                }
            }
        } else {
            Set<Long> enrollIds = BaseUtils.<EnrollRecord, Long>getPropertiesList(records, "id");
            cache = enrollCourseDao.getEnrollCourseByEnrollIds(enrollIds);
        }
        return cache;
    }

    /**
     * A null course id skips the query and yields an empty list, which the searches read as no
     * course filter.
     */
    List<EnrollCourse> getEnrollCourseByCourseId(Long courseId) {
        List<EnrollCourse> courses = Lists.newArrayList();
        if (courseId != null) {
            courses = enrollCourseDao.searchEnrollCourseByCourseId(Sets.newHashSet(courseId), null);
        }
        return courses;
    }

    /**
     * Creates an enrollment when params has no id and edits the existing one otherwise, in a
     * single transaction. The student is loaded before add or edit runs, so the status test below
     * sees the status from before this call. A clue who pays in full is promoted only after add
     * has generated lessons and sent the notification.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdate(EnrollRecordAddDto params) throws JsonParseException, JsonMappingException,
            IOException {
        Student student = studentDao.getById(params.getStudentId());
        if (params.getId() == null) {
            add(params, student);
        } else {
            edit(params);
        }
        if (params.getPayType() == PayType.ALL.getType() && student.getStatus() == ClueStatus.CLUE.getStatus()) {
            updateStudentStatus(student);
        }
    }

    /**
     * Builds the course id string stored on the record: distinct course ids, sorted ascending and
     * wrapped in commas. Courses 5, 3, 5 give ",3,5,", so every id, first and last included, sits
     * between two commas. No courses yields an empty string.
     */
    String getCourseIds(List<EnrollCourseAddDto> courses) {
        String courseIds = "";
        if (CollectionUtils.isNotEmpty(courses)) {
            Set<Long> cids = BaseUtils.<EnrollCourseAddDto, Long>getPropertiesList(courses, "courseId");
            List<Long> sortIds = Lists.newArrayList(cids);
            Collections.sort(sortIds);
            courseIds = "," + BaseUtils.<Long>listToStr(sortIds, ",") + ",";
        }
        return courseIds;
    }

    /**
     * Refuses the edit when getEnrollInClassCount reports one or more lessons of this enrollment
     * and student already in a class.
     */
    void editBefore(Long enrollId, Long studentId) {
        int count = enrollStudentLessonDao.getEnrollInClassCount(enrollId, studentId);
        if (count > 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能编辑已进入班级的学员报名记录");
        }
    }

    /**
     * A record with one or more lessons in CONSUM status cannot be discarded, and the error
     * message includes that count.
     */
    void discardBefore(EnrollRecord record) {
        int consumCount = enrollStudentLessonDao.getEnrollCourseLessonCount(record.getId(), StudentLessonStatus.CONSUM.getStatus());
        if (consumCount > NumberUtils.INTEGER_ZERO) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "报名记录已课消【" + consumCount + "】节课,不能废弃");
        }
    }

    /**
     * Creates the enrollment record and its courses. The student snapshot is saved first, because
     * the record stores the snapshot's generated id. The record is saved before saveEnrollCourse,
     * because every course row needs the record id.
     */
    void add(EnrollRecordAddDto params, Student student) throws JsonParseException, JsonMappingException,
            IOException {
        EnrollStudentSnapshot studentSnapshot = EnrollStudentSnapshot.fromStudent(student);
        enrollStudentSnapshotDao.save(studentSnapshot);

        EnrollRecord record = new EnrollRecord();
        Date now = new Date();
        record.setCreateTime(now);
        // Amounts in params are decimals stored multiplied by BizConf.ONE_YUAN_TO_FEN. originPrice
        // comes from needPay and realPrice from the amount received, and finalPay later requires
        // the two to become equal.
        record.setOriginPrice(BaseUtils.multiply(params.getNeedPay(), BizConf.ONE_YUAN_TO_FEN));
        record.setRealPrice(BaseUtils.multiply(params.getRealPrice(), BizConf.ONE_YUAN_TO_FEN));
        record.setPayType(params.getPayType());
        record.setRemark(params.getRemark());
        record.setStudentId(params.getStudentId());
        record.setStudentSnapshotId(studentSnapshot.getId());
        record.setUpdateTime(now);
        record.setStatus(EnrollStatus.NORMAL.getStatus());
        record.setChannelType(getChannelType(student));
        String courseIds = getCourseIds(params.getCourses());
        record.setCourseIds(courseIds);
        record.setCreatorId(LoginUtil.getCurrentUser().getUserId());
        // A student already in STUDENT status makes this a RENEW enrollment; any other status,
        // such as CLUE, makes it NEW.
        if (student.getStatus() == ClueStatus.STUDENT.getStatus()) {
            record.setEnrollType(EnrollType.RENEW.getType());
        } else {
            record.setEnrollType(EnrollType.NEW.getType());
        }
        // enrollTime is set only for full payment. A deposit enrollment gets it in finalPay when
        // the balance is paid.
        if (params.getPayType() == PayType.ALL.getType()) {
            record.setEnrollTime(new Date());
        }
        record.setSchoolId(student.getSchoolId());
        enrollRecordDao.save(record);
        saveEnrollCourse(params.getPayType(), params.getStudentId(), record.getId(), params.getCourses());
    }

    /**
     * The record's channel type is taken from the student.
     */
    int getChannelType(Student student) {
        Set<Long> studentIds = Sets.newHashSet(student.getId());
        enrollRecordDao.getEnrollRecordCount(studentIds);
        return student.getChannelType();
    }

    /**
     * Promotes the student to STUDENT and stamps transformTime, writing only the three named
     * columns. It does nothing when the student already has that status, so repeated calls change
     * nothing.
     */
    void updateStudentStatus(Student student) {
        if (student.getStatus() != ClueStatus.STUDENT.getStatus()) {
            student.setStatus(ClueStatus.STUDENT.getStatus());
            student.setTransformTime(new Date());
            student.setUpdateTime(new Date());
            studentDao.update(student, "status", "transformTime", "updateTime");
        }
    }

    /**
     * Creates the one-to-one class that holds a student's 1v1 courses. It has a limit of one
     * student, is named after the student, gets a code from generateClassNum, and is then linked
     * to the student's school.
     */
    Class joinClass(Long studentId, Long enrollId) {
        Date now = new Date();
        Student student = studentDao.getById(studentId, "id", "name");
        Class clazz = new Class();
        clazz.setClassType(CourseType.ONEvOne.getType());
        clazz.setCountLimit(1);
        clazz.setCreateTime(now);
        clazz.setName(student.getName());
        clazz.setRemark("学生报名1v1课程自动创建的班级");
        clazz.setStatus(ClassStatus.UN_SCHEDULE.getStatus());
        clazz.setStatus(ClassStatus.READY_SCHEDULE.getStatus());
        clazz.setApplyScheduleTime(now);
        clazz.setUpdateTime(now);
        clazz.setCode(generateClassNum(CourseType.ONEvOne.getType()));
        classDao.save(clazz);
        Long classId = clazz.getId();
        addClassSchool(classId, student);
        return clazz;
    }

    /**
     * Builds a class code from three parts: the current year's first day in yyyyMMdd form, the
     * course type label, and getClassIndex's count of classes of that type since the year began,
     * padded to four digits. A count of 7 gives the year prefix, then the label, then "0007". A
     * type that maps to a CourseType constant other than the three listed reaches the default
     * branch and throws.
     */
    String generateClassNum(int classType) {
        Date firstDayOfYear = BaseUtils.getStartOfYear();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String year = sdf.format(firstDayOfYear);
        Date now = new Date();
        int count = classDao.getClassIndex(classType, firstDayOfYear, now);
        String suffix = autoComplete(count + "");
        StringBuffer code = new StringBuffer(year);
        switch (CourseType.get(classType)) {
            case ONEvOne:
                code.append(CourseType.ONEvOne.getLabel()).append(suffix);
                break;
            case ONEvN:
                code.append(CourseType.ONEvN.getLabel()).append(suffix);
                break;
            case ONEvG:
                code.append(CourseType.ONEvG.getLabel()).append(suffix);
                break;
            default:
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不支持的班型");
        }
        return code.toString();
    }

    /**
     * Left-pads with zeros to four characters: "7" becomes "0007" and "123" becomes "0123".
     * Strings of four or more characters, such as "12345", come back unchanged.
     */
    String autoComplete(String suffix) {
        int finalLen = 4;
        int currLen = suffix.length();
        if (finalLen - currLen > 0) {
            for (int i = 0; i < finalLen - currLen; i++) {
                suffix = "0" + suffix;
            }
        }
        return suffix;
    }

    /**
     * Links each given enroll course's course id and name to the class, saved in one batch.
     */
    void addClassCourse(Long classId, List<EnrollCourse> courses) {
        List<ClassCourse> classCourses = Lists.newArrayList();
        ClassCourse classCourse = null;
        for (EnrollCourse course : courses) {
            classCourse = new ClassCourse();
            classCourse.setClassId(classId);
            classCourse.setCourseId(course.getCourseId());
            classCourse.setCourseName(course.getCourseName());
            classCourses.add(classCourse);
        }
        classCourseDao.saveAll(classCourses);
    }

    /**
     * Copies the student's school, with its current name, onto the class. A null or non-positive
     * schoolId skips the link.
     */
    void addClassSchool(Long classId, Student student) {
        Long schoolId = student.getSchoolId();
        if (schoolId != null && schoolId > 0L) {
            School school = schoolDao.getById(schoolId, "id", "name");
            ClassSchool classSchool = new ClassSchool();
            classSchool.setClassId(classId);
            classSchool.setSchoolId(schoolId);
            classSchool.setSchoolName(school.getName());
            classSchoolDao.save(classSchool);
        }
    }

    /**
     * Saves an enrollment's course rows, stamped with its id, in one batch. Only full payment runs
     * cascadeOperation here. For a deposit, finalPay later loads the saved courses and runs the
     * same cascade to produce the lessons, the 1v1 class and the notification.
     */
    void saveEnrollCourse(int payType, Long studentId, Long enrollId, List<EnrollCourseAddDto> courses) throws JsonParseException,
            JsonMappingException, IOException {
        List<EnrollCourse> result = Lists.newArrayList();
        for (EnrollCourseAddDto course : courses) {
            EnrollCourse enrollCourse = course.convertToPo();
            enrollCourse.setEnrollId(enrollId);
            result.add(enrollCourse);
        }
        if (CollectionUtils.isNotEmpty(result)) {
            enrollCourseDao.saveAll(result);
        }
        if (payType == PayType.ALL.getType()) {
            cascadeOperation(studentId, enrollId, result);
        }
    }

    /**
     * Runs once an enrollment is fully paid. It generates the lesson rows of every course and puts
     * the lessons of 1v1 courses into one auto-created class. That class is made on the first 1v1
     * course that yields lessons and is shared by the rest. The remaining lessons are stored
     * unassigned, and staff are notified last. The enroll courses must already be saved, because
     * their lock is written by an update on their id.
     */
    void cascadeOperation(Long studentId, Long enrollId, List<EnrollCourse> courses) throws JsonParseException,
            JsonMappingException, IOException {
        List<EnrollCourse> _1v1Courses = Lists.newArrayList();
        List<EnrollStudentLesson> _1v1Lessons = Lists.newArrayList();
        List<EnrollStudentLesson> studentLessons = Lists.newArrayList();
        Class clazz = null;
        // Loads only the fields read later. Name serves the lessons and the message, mobile and
        // status shape the message text, and the four staff ids choose recipients.
        Student student = studentDao.getById(studentId, "id", "name", "mobile", "status", "tmkId", "assistantId", "adviserId", "marketId");
        StringBuffer sb = new StringBuffer();
        for (EnrollCourse enrollCourse : courses) {
            List<EnrollStudentLesson> lessons = getStudentLessons(enrollId, student, enrollCourse);
            // A 1v1 course whose details produce no lessons is handled like the other types: no
            // class is created for it and it is not locked.
            if (enrollCourse.getCourseType() == CourseType.ONEvOne.getType() &&
                    CollectionUtils.isNotEmpty(lessons)) {
                if (clazz == null) {
                    clazz = joinClass(studentId, enrollId);
                }
                _1v1Courses.add(enrollCourse);
                _1v1Lessons.addAll(lessons);
                // Locking ties the enroll course to the class. discard later reads lockClassId to
                // record the student's exit and then resets it to zero.
                enrollCourse.setIsLock(BizConf.TRUE);
                enrollCourse.setLockClassId(clazz.getId());
                enrollCourseDao.update(enrollCourse, "isLock", "lockClassId");
            } else {
               if(CollectionUtils.isNotEmpty(lessons)) {
                 studentLessons.addAll(lessons);
               }
            }
            // Each course adds one ENROLL_FORMAT entry, and a null or zero discount is shown as 0.
            // Amounts are divided by BizConf.ONE_YUAN_TO_FEN to two decimals, and the last amount
            // shown is the course's needPay.
            Double originPrice = BaseUtils.divided(enrollCourse.getCoursePrice(), BizConf.ONE_YUAN_TO_FEN, 2);
            String discountType = DiscountType.get(enrollCourse.getDiscountType()).getLabel();
            Double discountMoney = (enrollCourse.getDiscountMoney() != null && enrollCourse.getDiscountMoney() != 0) ?
                    BaseUtils.divided(enrollCourse.getDiscountMoney(), BizConf.ONE_YUAN_TO_FEN, 2).doubleValue() : 0;
            Double realPrice = BaseUtils.divided(enrollCourse.getNeedPay(), BizConf.ONE_YUAN_TO_FEN, 2);
            String content = String.format(ENROLL_FORMAT, enrollCourse.getCourseName(), originPrice, discountType, discountMoney, realPrice);
            sb.append(content);
        }
        // _1v1Courses is non-empty only after clazz was created, so clazz is set here. Each 1v1
        // course gets one class-course link and one JOIN_CLASS history row, all pointing to the
        // same class.
        if (CollectionUtils.isNotEmpty(_1v1Courses)) {
            addClassCourse(clazz.getId(), _1v1Courses);
            for (EnrollCourse _1v1Course : _1v1Courses) {
                saveClassStudentRecord(clazz.getId(), Sets.newHashSet(studentId), 0, ClassStudentRecordType.JOIN_CLASS.getType(), _1v1Course.getId());
            }
        }
        // Each 1v1 lesson gets its own ClassCourseDetail row before the lessons are saved, so the
        // lesson can store that row's id. These lessons are saved as LOCK and joined NORMAL,
        // replacing the UN_LOCK and UN_JOIN state they were built with.
        if (CollectionUtils.isNotEmpty(_1v1Lessons)) {
            Date now = new Date();
            for (EnrollStudentLesson lesson : _1v1Lessons) {
                Long classCourseDetailId = convertAndSaveClassCourseDetail(lesson, clazz.getId());
                lesson.setClassCourseDetailId(classCourseDetailId);
                lesson.setClassId(clazz.getId());
                lesson.setJoinTime(now);
                lesson.setJoinType(JoinLessonType.NORMAL.getStatus());
                lesson.setStatus(StudentLessonStatus.LOCK.getStatus());
                lesson.setClassName(clazz.getName());
            }
            enrollStudentLessonDao.saveAll(_1v1Lessons);
        }
        // Lessons of other course types are saved with UN_LOCK, UN_JOIN and no class id.
        if (CollectionUtils.isNotEmpty(studentLessons)) {
            enrollStudentLessonDao.saveAll(studentLessons);

        }
        // The notification runs last and swallows its own exceptions, so a messaging failure does
        // not roll back the enrollment.
        sendInternalMsg(student, sb.toString());
    }


    /**
     * Builds "name,mobile" followed by a status-dependent prefix and the course entries, then
     * sends it as one notify message. A clue keeps the CLUE_ENROLL type, a student switches to
     * STUDENT_ENROLL, and any other status keeps CLUE_ENROLL with no prefix. Callers run this
     * before promoting a clue, so a first full payment goes out with the clue text.
     */
    void sendInternalMsg(Student student, String content) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(student.getName()).append(",").append(student.getMobile());
            MessageBizType bizType = MessageBizType.CLUE_ENROLL;
            if (student.getStatus() == ClueStatus.CLUE.getStatus()) {
                sb.append(",交费课程：");
            } else if (student.getStatus() == ClueStatus.STUDENT.getStatus()) {
                sb.append(",续报课程：");
                bizType = MessageBizType.STUDENT_ENROLL;
            }
            sb.append(content);

            // Recipients are the student's tmk, assistant, adviser and market users whose ids are
            // positive, plus every user returned for the FINANCE and SENATE roles. The set drops
            // duplicates, so an adviser who is also in finance receives one message.
            Set<Long> recvIds = Sets.newHashSet();
            List<IdAndNameDto> finances = userCommonService.getUserInfoByTypeName(RoleType.FINANCE.getName());
            if (student.getTmkId() > 0) {
                recvIds.add(student.getTmkId());
            }
            if (student.getAssistantId() > 0) {
                recvIds.add(student.getAssistantId());
            }
            if (student.getAdviserId() > 0) {
                recvIds.add(student.getAdviserId());
            }
            if (student.getMarketId() > 0) {
                recvIds.add(student.getMarketId());
            }
            if (CollectionUtils.isNotEmpty(finances)) {
                Set<Long> financeIds = BaseUtils.<IdAndNameDto, Long>getPropertiesList(finances, "id");
                recvIds.addAll(financeIds);
            }
            List<IdAndNameDto> academicStaffs = userCommonService.getUserInfoByTypeName(RoleType.SENATE.getName());
            if (CollectionUtils.isNotEmpty(academicStaffs)) {
                Set<Long> academicStaffsIds = BaseUtils.<IdAndNameDto, Long>getPropertiesList(academicStaffs, "id");
                recvIds.addAll(academicStaffsIds);
            }
            List<Long> rcvIds = Lists.newArrayList(recvIds);
            // With no recipients at all, no message is created.
            if (CollectionUtils.isNotEmpty(recvIds)) {
                messageSendService.createNotifyMessage(rcvIds, sb.toString(), bizType, bizType.getUrl());
            }
        } catch (Exception e) {
            log.error("send enroll msg failed, id:{}, name:{}, mobile:{}, content:{}, e:{}", student.getId(), student.getName(), student.getMobile(), content, ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Creates the class-side copy of a 1v1 lesson. BeanUtils.copyProperties copies every
     * same-named property from the lesson. Then classId is set and lessonId is set to 0, which
     * getAndCacheClassLesson skips when looking up scheduled times. Returns the generated id.
     */
    Long convertAndSaveClassCourseDetail(EnrollStudentLesson _1v1Lesson, Long classId) {
        ClassCourseDetail classCourseDetail = new ClassCourseDetail();
        BeanUtils.copyProperties(_1v1Lesson, classCourseDetail);
        classCourseDetail.setLessonId(0L);
        classCourseDetail.setClassId(classId);
        classCourseDetailDao.save(classCourseDetail);
        return classCourseDetail.getId();
    }

    /**
     * Writes one class history row per student found among studentIds, with the class name, the
     * given type and lesson count, the enroll course id, and the user from
     * LoginUtil.getCurrentUser() as creator. Ids that load no student are skipped. If none load,
     * nothing is saved and the class is never read.
     */
    void saveClassStudentRecord(Long classId, Collection<Long> studentIds, int lessonCount, int type, long enrollCourseId) {
        List<ClassStudentRecord> records = Lists.newArrayList();
        List<Student> students = studentDao.getByIds(studentIds, "id", "name");
        if (CollectionUtils.isNotEmpty(students)) {
            Class clazz = classDao.getById(classId, "id", "name");
            BaseLoginUser currentUser = LoginUtil.getCurrentUser();
            Date now = new Date();
            for (Student student : students) {
                ClassStudentRecord record = new ClassStudentRecord();
                record.setClassId(classId);
                record.setClassName(clazz.getName());
                record.setCreateTime(now);
                record.setCreatorId(currentUser.getUserId());
                record.setCreatorName(currentUser.getUserName());
                record.setLessonCount(lessonCount);
                record.setStudentId(student.getId());
                record.setStudentName(student.getName());
                record.setType(type);
                record.setEnrollCourseId(enrollCourseId);
                records.add(record);
            }
        }
        if (CollectionUtils.isNotEmpty(records)) {
            log.info("saveClassStudentRecord.records:{}", records);
            classStudentRecordDao.saveAll(records);
        }
    }

    /**
     * Builds unsaved lesson rows from explicit prices. Lesson numbers restart at 1 for each course
     * detail, so details with amounts 2 and 3 give numbers 1, 2, 1, 2, 3. The first lesson of each
     * detail gets firstPrice and firstOriginPrice, and the rest get lastPrice and lastOriginPrice.
     * A null or empty detail list yields an empty list.
     */
    List<EnrollStudentLesson> getStudentLessons(Long enrollId, Student student, Long firstPrice,
                                                Long lastPrice, Long courseId, String courseName, List<EnrollCourseDetail> courseDetails, Long firstOriginPrice, Long lastOriginPrice) {
        List<EnrollStudentLesson> lessons = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(courseDetails)){
            EnrollStudentLesson lesson =  null;
            for (EnrollCourseDetail detail : courseDetails) {
                for (int index = 1; index <= detail.getAmount(); index++) {
                    lesson =  new EnrollStudentLesson();
                    if (index == 1) {
                        lesson.setConsumPrice(firstPrice);
                        lesson.setOriginConsumPrice(firstOriginPrice);
                    } else {
                        lesson.setConsumPrice(lastPrice);
                        lesson.setOriginConsumPrice(lastOriginPrice);
                    }
                    lesson.setCourseId(courseId);
                    lesson.setCourseName(courseName);
                    lesson.setEnrollId(enrollId);
                    lesson.setNumber(index);
                    lesson.setSubTypeId(detail.getSubTypeId());
                    lesson.setSubTypeName(detail.getSubTypeName());
                    lesson.setJoinType(JoinLessonType.UN_JOIN.getStatus());
                    lesson.setStudentId(student.getId());
                    lesson.setStudentName(student.getName());
                    lesson.setStatus(StudentLessonStatus.UN_LOCK.getStatus());
                    lessons.add(lesson);
                }
            }
        }
        return lessons;
    }

    /**
     * Expands one enroll course into unsaved lesson rows, one per unit of each detail's amount and
     * numbered from 1 within each detail. It then spreads the course's realPay and coursePrice
     * over them with wrapConsumePrice. Any failure while parsing the course detail JSON, even a
     * Throwable, becomes a BusinessException naming the course, which rolls back the calling
     * transaction.
     */
    public List<EnrollStudentLesson> getStudentLessons(Long enrollId,
                                                       Student student, EnrollCourse enrollCourse) {
        List<EnrollStudentLesson> lessons = Lists.newArrayList();
        List<EnrollCourseDetail> courseDetails = Lists.newArrayList();
        try {
            courseDetails = JacksonUtil.str2List(enrollCourse
                    .getCourseDetail(), EnrollCourseDetail.class);
        } catch (Throwable e) {
            log.error(
                    "Parse course detail from course " + enrollCourse + " error ...", e);
            throw new BusinessException(
                    CommonErrorCode.BUSINESS_ERROR,
                    "报名的课程信息存在问题，课程：【" + enrollCourse.getCourseName() + "】");
        }

        // An empty detail list returns no lessons and skips wrapConsumePrice, whose lesson count
        // is the divisor.
        if (CollectionUtils.isNotEmpty(courseDetails)) {
            EnrollStudentLesson lesson = null;
            for (EnrollCourseDetail detail : courseDetails) {
                for (int index = 1; index <= detail.getAmount(); index++) {
                    lesson = new EnrollStudentLesson();
                    lesson.setCourseId(enrollCourse.getCourseId());
                    lesson.setCourseName(enrollCourse.getCourseName());
                    lesson.setEnrollId(enrollId);
                    lesson.setNumber(index);
                    lesson.setSubTypeId(detail.getSubTypeId());
                    lesson.setSubTypeName(detail.getSubTypeName());
                    lesson.setJoinType(JoinLessonType.UN_JOIN.getStatus());
                    lesson.setStudentId(student.getId());
                    lesson.setStudentName(student.getName());
                    lesson.setStatus(StudentLessonStatus.UN_LOCK.getStatus());
                    lessons.add(lesson);
                }
            }
            wrapConsumePrice(lessons, enrollCourse.getRealPay(), enrollCourse.getCoursePrice());
        }
        return lessons;
    }

    /**
     * Splits a total across the lessons so that they add up to it exactly. Every lesson gets the
     * whole-number average, and the first also takes the remainder. With realPay 1000 over 3
     * lessons, remain is 1 and average is 333, so the prices are 334, 333, 333. The original price
     * is split the same way into originConsumPrice. The list must be non-empty.
     */
    void wrapConsumePrice(List<EnrollStudentLesson> lessons,
                                  Long realPay, Long originPrice) {
        int lessonCount = lessons.size();
        Long remain = realPay % lessonCount;
        Long average = (realPay - remain) / lessonCount;
        Long firstPrice = average + remain;

        Long originRemain = originPrice % lessonCount;
        Long orginAverage = (originPrice - originRemain) / lessonCount;
        Long firstOriginPrice = orginAverage + originRemain;
        for (int index = 0; index < lessonCount; index++) {
            EnrollStudentLesson lesson = lessons.get(index);
            if (index == 0) {
                lesson.setConsumPrice(firstPrice);
                lesson.setOriginConsumPrice(firstOriginPrice);
            } else {
                lesson.setConsumPrice(average);
                lesson.setOriginConsumPrice(orginAverage);
            }
        }
    }

    /**
     * Sums the detail amounts, so amounts 10 and 5 give 15. A null or empty list gives 0.
     */
    int getTotalLessons(List<EnrollCourseDetail> courseDetails) {
        int totalLessons = 0;
        if (CollectionUtils.isNotEmpty(courseDetails)) {
            for (EnrollCourseDetail detail : courseDetails) {
                totalLessons += detail.getAmount();
            }
        }
        return totalLessons;
    }

    /**
     * Edits an existing record; an unknown id is ignored without error. The payment type must
     * match the stored one and discarded records are refused, so the pay type used for the course
     * edit below equals both the stored and the requested type.
     */
    void edit(EnrollRecordAddDto params) {
        EnrollRecord record = enrollRecordDao.getById(params.getId());
        if (record != null) {
            if (record.getPayType() != params.getPayType()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "修改报名记录不允许修改支付方式，只能修改折扣、优惠金额和实收金额");
            }
            if (record.getStatus() == EnrollStatus.INVALID.getStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已废弃的报名记录不允许修改");
            }
            record.setPayType(params.getPayType());
            record.setStatus(record.getStatus());
            record.setRemark(params.getRemark());
            record.setUpdateTime(new Date());
            record.setRealPrice(BaseUtils.multiply(params.getRealPrice(), BizConf.ONE_YUAN_TO_FEN));
            String courseIds = getCourseIds(params.getCourses());
            record.setCourseIds(courseIds);
            enrollRecordDao.update(record, "payType", "status", "remark", "updateTime", "realPrice");
            editEnrollCourse(record.getPayType(), params.getCourses());
        }
    }

    /**
     * Applies each course dto to its stored enroll course by id. A course already refunded aborts
     * the edit. Because this runs inside saveOrUpdate's transaction, updates already made to
     * earlier courses in the loop roll back with it.
     */
    void editEnrollCourse(int payType, List<EnrollCourseAddDto> courses) {
        if (CollectionUtils.isNotEmpty(courses)) {
            Date now = new Date();
            for (EnrollCourseAddDto course : courses) {
                EnrollCourse enrollCourse = enrollCourseDao.getById(course.getId());
                if (enrollCourse.getIsRefund() == BizConf.TRUE.intValue()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "报名记录中有退费的课程不允许修改");
                }
                enrollCourse.setDiscountType(course.getDiscountType());
                // Discount, needPay and realPay arrive as decimal amounts and are stored
                // multiplied by BizConf.ONE_YUAN_TO_FEN.
                enrollCourse.setDiscountMoney(BaseUtils.multiply(course.getDiscountMoney(), BizConf.ONE_YUAN_TO_FEN));
                Long needPay = BaseUtils.multiply(course.getNeedPay(), BizConf.ONE_YUAN_TO_FEN);
                Long realPay = BaseUtils.multiply(course.getRealPay(), BizConf.ONE_YUAN_TO_FEN);
                enrollCourse.setNeedPay(needPay);
                enrollCourse.setRealPay(realPay);
                enrollCourse.setUpdateTime(now);
                enrollCourseDao.update(enrollCourse, "discountType", "discountMoney", "needPay",
                        "realPay", "updateTime");
                // Within this class, lesson rows are generated only when payType is ALL, in
                // saveEnrollCourse or finalPay. Only those records re-price lessons here, and they
                // use the new needPay as the total.
                if (payType == PayType.ALL.getType()) {
                    updateEnrollStudentLesson(enrollCourse.getEnrollId(), enrollCourse.getCourseId(),
                            enrollCourse.getCourseName(), needPay, enrollCourse.getCoursePrice(), course.getDetails());
                }
            }
        }
    }

    /**
     * Re-prices the unconsumed lessons of one course after an edit. It works from the dao's
     * statistics for that enrollment and course: total lessons, consumed lessons, consumed amount
     * and consumed original-price amount.
     */
    void updateEnrollStudentLesson(Long enrollId, Long courseId, String courseName,
                                           Long needPay, Long originPay, List<EnrollCourseDetail> courseDetails) {

        int lessons = getTotalLessons(courseDetails);
        EnrollCourseStatisticsDto info = enrollStudentLessonDao.getEnrollEnrollStatistics(enrollId,
                courseId);
        int totalLessons = info.getTotalLessons();
        int consumLessons = info.getConsumLessons();
        Long totalConsum = info.getTotalConsum();
        Long totalOriginConsumPay = info.getOriginTotalConsum();

        // The new details must add up to the number of lessons that already exist; only prices may
        // change. Details summing to 20 against 20 stored lessons pass, and 21 is refused.
        if (lessons != totalLessons) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "编辑报名记录不能修改课节课程课节数");
        }
        // A course with every lesson consumed has nothing left to re-price and is refused.
        if (info.getConsumLessons() == info.getTotalLessons()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课程【" + courseName + "】总共【" + totalLessons + "】节课,已课消【"
                    + consumLessons + "】节课,不能修改");
        }
        // The new needPay cannot be below what has already been consumed. With 6000 consumed, a
        // needPay of 5000 is refused, and the message shows both amounts divided by
        // BizConf.ONE_YUAN_TO_FEN to two decimals.
        if (needPay < totalConsum) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    new StringBuilder().append("课程【").append(courseName).append("】")
                            .append("修改后总价【")
                            .append(BaseUtils.divided(needPay, BizConf.ONE_YUAN_TO_FEN, 2))
                            .append("】元")
                            .append("小于已课消课节总价【")
                            .append(BaseUtils.divided(totalConsum, BizConf.ONE_YUAN_TO_FEN, 2))
                            .append("】元,不能修改").toString());
        }
        // The unconsumed lessons share what is left after subtracting the amount already consumed.
        // For example, needPay 10000 with 3000 consumed leaves 7000, which over 7 unconsumed
        // lessons is 1000 each. The original-price share is originPay minus the consumed
        // original-price total. The unconsumed list cannot be empty here, because the
        // fully-consumed case was rejected above.
        Long leftRealPay = needPay - totalConsum;
        Long leftOriginPrice = originPay - totalOriginConsumPay;
        wrapConsumePrice(info.getUnconsumLessons(), leftRealPay, leftOriginPrice);
        // Only the two price columns are written, with one update per unconsumed lesson.
        for(EnrollStudentLesson lesson: info.getUnconsumLessons()){
            enrollStudentLessonDao.update(lesson, "consumPrice", "originConsumPrice");
        }
    }

    /**
     * Discards an enrollment in one transaction. It refuses if any lesson was consumed, marks the
     * record INVALID, unlocks its enroll courses, records the student leaving any locked class,
     * and removes unconsumed lessons through discardAfter. An unknown id does nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void discard(Long id) {
        EnrollRecord record = enrollRecordDao.getById(id);
        if (record != null) {
            discardBefore(record);
            record.setUpdateTime(new Date());
            record.setStatus(EnrollStatus.INVALID.getStatus());
            enrollRecordDao.update(record, "updateTime", "status");
            // The courses are read before the unlock update. Their in-memory lockClassId values
            // therefore still name the classes that saveQuitClassRecord writes exit rows for.
            List<EnrollCourse> courses = enrollCourseDao.getEnrollCourseByEnrollId(id);
            if (CollectionUtils.isNotEmpty(courses)) {
                Set<Long> enrollCourseIds = BaseUtils.<EnrollCourse, Long>getPropertiesList(courses, "id");
                // A single condition-style update over all the record's enroll course ids sets
                // isLock to FALSE and lockClassId to 0.
                Map<String, Object> params = Maps.newHashMap();
                params.put("id", enrollCourseIds);
                params.put("isLock", BizConf.FALSE);
                params.put("lockClassId", NumberUtils.INTEGER_ZERO);
                enrollCourseDao.update(params, "isLock", "lockClassId");
                saveQuitClassRecord(courses, record.getStudentId());
            }
            // 级联操作
            discardAfter(id);
        }
    }

    /**
     * Writes a QUIT_CLASS history row for each course locked to a class, meaning one with a
     * positive lockClassId. Unlocked courses are skipped.
     */
    void saveQuitClassRecord(List<EnrollCourse> enrollCourses, Long studentId) {
        for (EnrollCourse course : enrollCourses) {
            if (course.getLockClassId() != null && course.getLockClassId() > 0) {
                saveClassStudentRecord(course.getLockClassId(), Sets.newHashSet(studentId), 0, ClassStudentRecordType.QUIT_CLASS.getType(), course.getId());
            }
        }
    }

    /**
     * Deletes the discarded enrollment's unconsumed lessons and cleans up the schedule of the
     * classes they were in. Class course detail ids are grouped by class id, using only lessons
     * with a positive classCourseDetailId. Lessons never placed in a class are therefore deleted
     * without touching any schedule.
     */
    void discardAfter(Long enrollId) {
        List<EnrollStudentLesson> lessons = enrollStudentLessonDao.getEnrollUnconsumLessons(enrollId);
        if (CollectionUtils.isNotEmpty(lessons)) {
            Collection<Long> ids = Lists.newArrayList();
            Map<Long, Set<Long>> classCache = Maps.newHashMap();
            Long classId = null;
            Long classCourseDetailId = null;
            for (EnrollStudentLesson item : lessons) {
                classId = item.getClassId();
                classCourseDetailId = item.getClassCourseDetailId();
                ids.add(item.getId());
                if (item.getClassCourseDetailId() != null && item.getClassCourseDetailId() > NumberUtils.LONG_ZERO) {
                    if (classCache.containsKey(classId)) {
                        classCache.get(classId).add(classCourseDetailId);
                    } else {
                        classCache.put(classId, Sets.newHashSet(classCourseDetailId));
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(ids)) {
                enrollStudentLessonDao.delByIds(ids);
            }
            if (!classCache.isEmpty()) {
                for (Long xclassId : classCache.keySet()) {
                    // The student count is taken after this record's lessons are deleted.
                    // Scheduled lessons, teacher links and conflict rows are removed only for
                    // classes that no student is left in.
                    int studentCount = enrollStudentLessonDao.getStudentCountByClassId(xclassId, null);
                    if (studentCount == NumberUtils.INTEGER_ZERO) {
                        // The class's detail rows themselves are kept. clearRelateFromLesson is
                        // called on them, and their lessonId values select the rows to delete from
                        // the scheduled-lesson, teacher-lesson and conflict tables.
                        List<ClassCourseDetail> details = classCourseDetailDao.getByIds(classCache.get(xclassId), "id", "lessonId");
                        if (CollectionUtils.isNotEmpty(details)) {
                            classCourseDetailDao.clearRelateFromLesson(details);
                            Set<Long> lessonIds = BaseUtils.<ClassCourseDetail, Long>getPropertiesList(details, "lessonId");
                            orgClassLessonDao.delByIds(lessonIds);
                            Map<String, Object> delCondition = Maps.newHashMap();
                            delCondition.put("lessonId", lessonIds);
                            orgTeacherLessonDao.delByCondition(delCondition);
                            orgLessonConflictDao.delByCondition(delCondition);
                        }
                    }
                }
            }
        }
    }


    /**
     * Completes a deposit enrollment with its balance payment in one transaction. Full-payment
     * records are refused. For a NORMAL record, the balance is added to the deposit already in
     * realPrice, and the sum must equal originPrice exactly. The record then becomes full payment
     * with enrollTime set. After that, cascadeOperation generates the lessons, the 1v1 class and
     * the notification, and a clue is promoted to student.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void finalPay(Long id, Double pay) throws JsonParseException, JsonMappingException, IOException {
        EnrollRecord record = enrollRecordDao.getById(id);
        if(record.getPayType() == PayType.ALL.getType()){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "全额付款的订单不可支付尾款");
        }
        if (record != null && record.getStatus() == EnrollStatus.NORMAL.getStatus()) {
	        record.setUpdateTime(new Date());
	        record.setStatus(EnrollStatus.NORMAL.getStatus());
	        // The addition is done on the two-decimal amounts and converted back with
	        // BizConf.ONE_YUAN_TO_FEN. A deposit that displays as 30.00 plus a payment of 70.00
	        // gives 100.00, which passes only if originPrice also displays as 100.00; any other
	        // sum throws and rolls back.
	        Double total = BaseUtils.add(pay + "", BaseUtils.divided(record.getRealPrice(), BizConf.ONE_YUAN_TO_FEN, 2) + "");
	        record.setRealPrice(BaseUtils.multiply(total, BizConf.ONE_YUAN_TO_FEN));
	        if (record.getRealPrice().longValue() != record.getOriginPrice().longValue()) {
	        	throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "支付尾款：定金+尾款支付的金额必须等于应收金额");
	        }
	        record.setPayType(PayType.ALL.getType());
	        record.setEnrollTime(new Date());
            enrollRecordDao.update(record, "updateTime", "status", "realPrice", "payType", "enrollTime");
        }
        // A record that was not NORMAL keeps its deposit pay type and skips this block, so a
        // discarded deposit record is left unchanged.
        if (record.getPayType() == PayType.ALL.getType()) {
           List<EnrollCourse> courses = enrollCourseDao.getEnrollCourseByEnrollId(record.getId());
           cascadeOperation(record.getStudentId(), record.getId(), courses);
           Student student = studentDao.getById(record.getStudentId());
           if (student.getStatus() == ClueStatus.CLUE.getStatus()) {
              updateStudentStatus(student);
            }
       }
    }

    /**
     * Returns the edit view of a record: pay type, realPrice to two decimals, remark, student,
     * school and one row per enroll course. Null is returned both for an unknown id and for a
     * record without courses. The school is looked up only when the student's schoolId is
     * positive.
     */
    @Override
    public EnrollRecordDetailDto getDetail(Long enrollId) throws JsonParseException, JsonMappingException, IOException {
        EnrollRecord record = enrollRecordDao.getById(enrollId);
        if (record != null) {
            List<EnrollCourse> enrollCourses = enrollCourseDao.getEnrollCourseByEnrollId(enrollId);
            Student student = studentDao.getById(record.getStudentId(), "id", "name", "schoolId");
            EnrollRecordDetailDto dto = null;
            if (CollectionUtils.isNotEmpty(enrollCourses)) {
                dto = new EnrollRecordDetailDto();
                dto.setId(enrollId);
                dto.setPayType(record.getPayType());
                dto.setPayTypeStr(PayType.get(record.getPayType()).getLabel());
                dto.setRealPrice(BaseUtils.divided(record.getRealPrice(), BizConf.ONE_YUAN_TO_FEN, 2));
                dto.setRemark(record.getRemark());
                dto.setStudentId(record.getStudentId());
                dto.setStudentName(student.getName());
                Long schoolId = student.getSchoolId();
                if (schoolId != null && schoolId > 0) {
                    School school = schoolDao.getById(schoolId);
                    dto.setSchoolId(school.getId());
                    dto.setSchoolName(school.getName());
                }
                List<EnrollRecordCourseListDto> courses = Lists.newArrayList();
                for (EnrollCourse enrollCourse : enrollCourses) {
                    EnrollRecordCourseListDto item = EnrollRecordCourseListDto.convertToDto(enrollCourse);
                    courses.add(item);
                }
                dto.setCourses(courses);
                return dto;
            }

        }
        return null;
    }

    /**
     * Assembles the refund screen for one course of an enrollment. It shows the student and
     * school, the course as it is defined now, the enroll course's payment, and consumption per
     * sub-type. realRefundMoney starts at 0, and the audit views overwrite it with the amount
     * actually applied for.
     */
    @Override
    public EnrollRefundDetailDto getRefundDetail(Long enrollId, Long courseId) throws JsonParseException,
            JsonMappingException, IOException {
        EnrollRecord record = enrollRecordDao.getById(enrollId);
        EnrollCourse enrollCourse = enrollCourseDao.getEnrollCourse(enrollId, courseId);
        EnrollRefundDetailDto dto = new EnrollRefundDetailDto();
        EnrollStudentInfoDto enrollStudentInfo = getEnrollStudentInfoDto(record.getStudentId());
        EnrollCourseInfoDto enrollCourseInfo = getEnrollCourseInfoDto(courseId);
        EnrollPayInfoDto payInfo = getPayInfoDto(enrollCourse);
        List<EnrollConsumInfoDto> consumInfos = getEnrollConsumInfoDto(enrollCourse);
        dto.setRemark(record.getRemark());
        // For a FINAL_PAY record, the suggested refund is the record's whole realPrice. Otherwise
        // it is the course's realPay minus the consumed original-price total, floored at zero. In
        // stored units, realPay 12000 with 5000 consumed suggests 7000, and 4000 with 5000
        // consumed suggests 0.
        if(record.getPayType() == PayType.FINAL_PAY.getType()){
            dto.setRefundMoney(BaseUtils.divided(record.getRealPrice(), BizConf.ONE_YUAN_TO_FEN, 2));
        }else{
            EnrollCourseStatisticsDto info = enrollStudentLessonDao.getEnrollEnrollStatistics(enrollId,
                    courseId);

            Long realPrice = enrollCourse.getRealPay();
            Long totalConsum = info.getOriginTotalConsum();
            Long refundPrice = realPrice - totalConsum;
            dto.setRefundMoney(BaseUtils.divided(refundPrice > 0 ? refundPrice : 0, BizConf.ONE_YUAN_TO_FEN, 2));
        }
        dto.setStudentInfo(enrollStudentInfo);
        dto.setCourseInfo(enrollCourseInfo);
        dto.setPayInfo(payInfo);
        dto.setConsumInfos(consumInfos);
        dto.setRealRefundMoney(0D);
        return dto;
    }

    /**
     * Starts from an audit record whose targetId is the refund record id, as written by
     * refundApply. It adds the audit fields and the applied refund amount to getRefundDetail's
     * view. A missing audit record and a missing refund record raise different BusinessExceptions.
     */
    @Override
    public EnrollRefundDetailDto getAuditRefundDetail(Long auditRecordId) throws JsonParseException,
            JsonMappingException, IOException {
        AuditRecord auditRecord = auditRecordDao.getById(auditRecordId);
        if (auditRecord != null) {
            Long targetId = auditRecord.getTargetId();
            EnrollRefundRecord refundRecord = enrollRefundRecordDao.getById(targetId);
            if (refundRecord != null) {
                Long enrollId = refundRecord.getEnrollId();
                Long courseId = refundRecord.getCourseId();
                EnrollRefundDetailDto dto = getRefundDetail(enrollId, courseId);
                fillAuditInfo(dto, auditRecord);
                dto.setRealRefundMoney(BaseUtils.divided(refundRecord.getRefundMoney(), BizConf.ONE_YUAN_TO_FEN, 2));
                return dto;
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有退费申请的审批记录");
        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有退费申请记录");
    }

    /**
     * Gives the same view as getAuditRefundDetail, but starts from the refund record and finds its
     * audit record through queryByTargetId. If either is missing, it throws.
     */
    @Override
    public EnrollRefundDetailDto getRefundResult(Long refoudId) throws JsonParseException, JsonMappingException,
            IOException {
        EnrollRefundRecord refundRecord = enrollRefundRecordDao.getById(refoudId);
        if (refundRecord != null) {
            AuditRecord auditRecord = auditRecordDao.queryByTargetId(refundRecord.getId());
            if (auditRecord != null) {
                Long enrollId = refundRecord.getEnrollId();
                Long courseId = refundRecord.getCourseId();
                EnrollRefundDetailDto dto = getRefundDetail(enrollId, courseId);
                fillAuditInfo(dto, auditRecord);
                dto.setRealRefundMoney(BaseUtils.divided(refundRecord.getRefundMoney(), BizConf.ONE_YUAN_TO_FEN, 2));
                return dto;
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有退费审批记录");
        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有退费申请记录");
    }

    /**
     * Copies applicant and auditor data into the dto. applyTime must be set, since it is
     * dereferenced, while auditTime may be null. An auditId of 0, which refundApply stores for a
     * new application, gives auditor id 0 and an empty name with no user lookup.
     */
    void fillAuditInfo(EnrollRefundDetailDto dto, AuditRecord auditRecord) {
        dto.setApplyId(auditRecord.getApplyId());
        dto.setApplyRemark(auditRecord.getApplyRemarks());
        dto.setApplyTime(auditRecord.getApplyTime().getTime());
        dto.setAuditId(auditRecord.getAuditId());
        dto.setAuditRemark(auditRecord.getAuditRemarks());
        Date auditTime = auditRecord.getAuditTime();
        if (auditTime != null) {
            dto.setAuditTime(auditTime.getTime());
        } else {
            dto.setAuditTime(null);
        }
        Long auditId = auditRecord.getAuditId();
        if (auditId != null && auditId > 0) {
            User auditUser = userDao.getById(auditId, "id", "name");
            dto.setAuditId(auditId);
            dto.setAuditUserName(auditUser.getName());
        } else {
            dto.setAuditId(NumberUtils.LONG_ZERO);
            dto.setAuditUserName("");
        }
        User user = userDao.getById(auditRecord.getApplyId(), "id", "name");
        dto.setApplyUserName(user.getName());
        dto.setAuditStatus(auditRecord.getStatus());
        dto.setAuditStatusStr(AuditStatus.get(auditRecord.getStatus()).getLabel());
    }

    /**
     * Lists each course detail of the enroll course with its total lessons and how many are
     * consumed. The consumed count is looked up by subTypeId in the dao's map, and a sub-type
     * missing from the map counts 0. Unlike getStudentLessons, JSON parse errors propagate here as
     * checked exceptions.
     */
    List<EnrollConsumInfoDto> getEnrollConsumInfoDto(EnrollCourse enrollCourse) throws JsonParseException,
            JsonMappingException, IOException {
        List<EnrollConsumInfoDto> result = Lists.newArrayList();
        String detail = enrollCourse.getCourseDetail();
        List<EnrollCourseDetail> courseDetails = JacksonUtil.str2List(detail, EnrollCourseDetail.class);
        Map<Long, Integer> cache = enrollStudentLessonDao.getConsumLessonsBySubTypeId(
                enrollCourse.getEnrollId(), enrollCourse.getCourseId());
        EnrollConsumInfoDto dto = null;
        for (EnrollCourseDetail courseDetail : courseDetails) {
            dto = new EnrollConsumInfoDto();
            dto.setId(courseDetail.getId());
            dto.setName(courseDetail.getSubTypeName());
            dto.setTotalLesson(courseDetail.getAmount());
            Long subTypeId = courseDetail.getSubTypeId();
            if (cache.containsKey(subTypeId)) {
                dto.setConsumLesson(cache.get(subTypeId));
            } else {
                dto.setConsumLesson(0);
            }
            result.add(dto);
        }
        return result;
    }

    EnrollPayInfoDto getPayInfoDto(EnrollCourse enrollCourse) {
        return EnrollPayInfoDto.convertToDto(enrollCourse);
    }

    /**
     * Describes the course as defined now, not as enrolled. The content text comes from
     * getContent. For 1v1 courses, the price is set to the sum of the detail prices divided by
     * BizConf.ONE_YUAN_TO_FEN to two decimals. A course without details gets empty content and no
     * price set here.
     */
    EnrollCourseInfoDto getEnrollCourseInfoDto(Long courseId) {
        Course course = courseDao.getById(courseId);
        EnrollCourseInfoDto dto = EnrollCourseInfoDto.convertToDto(course);
        List<CourseDetail> details = courseDetailDao.queryCourseDetailByCourseId(courseId);
        String content = "";
        if (CollectionUtils.isNotEmpty(details)) {
            content = getContent(details, course.getCourseType());
            if (course.getCourseType() == CourseType.ONEvOne.getType()) {
                Long price = 0L;
                for (CourseDetail detail : details) {
                    price += detail.getPrice();
                }
                dto.setPrice(BaseUtils.divided(price, BizConf.ONE_YUAN_TO_FEN, 2));
            }
        }
        dto.setContent(content);
        return dto;
    }

    /**
     * Joins one entry per detail with "、", adding the separator only once the buffer is non-blank.
     * Group types (ONEvN, ONEvG) list sub-type and amount, so sub-types A with 10 and B with 5
     * give "A*10、B*5". Other types list each sub-type's per-lesson price divided by
     * BizConf.ONE_YUAN_TO_FEN.
     */
    String getContent(List<CourseDetail> details, int courseType) {
        StringBuffer sb = new StringBuffer();
        for (CourseDetail detail : details) {
            String subTypeName = detail.getSubTypeName();
            int amount = detail.getAmount();
            Long price = detail.getPrice();
            if (courseType == CourseType.ONEvN.getType() || courseType == CourseType.ONEvG.getType()) {
                if (StringUtils.isNotBlank(sb)) {
                    sb.append("、").append(subTypeName).append("*").append(amount);
                } else {
                    sb.append(subTypeName).append("*").append(amount);
                }
            } else {
                Double newPrice = BaseUtils.divided(Long.parseLong(price + ""), BizConf.ONE_YUAN_TO_FEN, 2);
                if (StringUtils.isNotBlank(sb)) {
                    sb.append("、").append(subTypeName).append(" ￥").append(newPrice).append("/节");
                } else {
                    sb.append(subTypeName).append(" ￥").append(newPrice).append("/节");
                }
            }
        }
        return sb.toString();
    }

    /**
     * The school name is looked up only for a positive schoolId and is empty otherwise.
     */
    EnrollStudentInfoDto getEnrollStudentInfoDto(Long studentId) {
        Student student = studentDao.getById(studentId);
        Long schoolId = student.getSchoolId();
        String schoolName = "";
        if (schoolId > 0) {
            School school = schoolDao.getById(schoolId, "id", "name");
            schoolName = school.getName();
        }
        return EnrollStudentInfoDto.convertToDto(student, schoolName);
    }

    /**
     * Checks the refund preconditions in order: the record exists, is not discarded, contains the
     * course, and the course is not already refunded.
     */
    void refundBefore(EnrollRecord record, EnrollCourse enrollCourse) {
        if (record != null) {
            if (record.getStatus() == EnrollStatus.INVALID.getStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已废弃的报名记录不可退费");
            }
            if (enrollCourse == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "报名记录中没有这个课程");
            }
            if (enrollCourse.getIsRefund() == BizConf.TRUE.intValue()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "【" + enrollCourse.getCourseName() + "】已退费,不可重复退费");
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "报名记录不存在");
        }
    }

    /**
     * Returns the dao's consumed-price total for the enrollment.
     */
    Double getRefundMoney(Long enrollId) {
        return enrollStudentLessonDao.getConsumPriceByEnrollId(enrollId);
    }

    /**
     * Lists a student's enrolled courses across all their enrollments, with paging applied to
     * enroll courses rather than records. Class name and code are filled only for courses locked
     * to a class that was found. Lesson counts and the lock status come from the per-course
     * statistics.
     */
    @Override
    public List<StudentCourseListDto> getStudentCourseList(Long studentId, PageDto pageDto) {
        List<StudentCourseListDto> result = Lists.newArrayList();
        List<EnrollRecord> records = enrollRecordDao.searchEnrollRecordByStudentIds(Sets.newHashSet(studentId));
        if (CollectionUtils.isNotEmpty(records)) {
            Set<Long> enrollIds = BaseUtils.<EnrollRecord, Long>getPropertiesList(records, "id");
            List<EnrollCourse> enrollCourses = enrollCourseDao.getEnrollCourseByPagination(enrollIds, pageDto);
            if (CollectionUtils.isNotEmpty(enrollCourses)) {
                Set<Long> lockClassIds = BaseUtils.<EnrollCourse, Long>getPropertiesList(enrollCourses, "lockClassId");
                Map<Long, Class> classCache = getAndCacheClass(lockClassIds);
                StudentCourseListDto course = null;
                for (EnrollCourse enrollCourse : enrollCourses) {
                    course = new StudentCourseListDto();
                    Long lockClassId = enrollCourse.getLockClassId();
                    if (lockClassId != null && lockClassId > 0 && classCache.containsKey(lockClassId)) {
                        Class clazz = classCache.get(lockClassId);
                        course.setClassName(clazz.getName());
                        course.setClassId(clazz.getId());
                        course.setCode(clazz.getCode());
                    }
                    EnrollCourseStatisticsDto record = enrollStudentLessonDao.getEnrollEnrollStatistics(
                            enrollCourse.getEnrollId(), enrollCourse.getCourseId());
                    course.setConsumLessons(record.getConsumLessons());
                    course.setTotalLessons(record.getTotalLessons());
                    course.setUnConsumLessons(record.getLeftLessons());
                    course.setCourseType(enrollCourse.getCourseType());
                    course.setCourseTypeStr(CourseType.get(enrollCourse.getCourseType()).getLabel());
                    course.setId(enrollCourse.getCourseId());
                    course.setLockStatus(record.getJoinType());
                    course.setName(enrollCourse.getCourseName());
                    course.setEnrollId(enrollCourse.getEnrollId());
                    course.setEnrollCourseId(enrollCourse.getId());
                    // INTEGER_ONE * 1 is 1, so a course can be commented once one or no lessons
                    // are left. One lesson left gives TRUE and two give FALSE.
                    if (record.getLeftLessons() <= NumberUtils.INTEGER_ONE * 1) {
                        course.setIsCanComment(BizConf.TRUE);
                    } else {
                        course.setIsCanComment(BizConf.FALSE);
                    }
                    // isComment shows whether this student has already left a comment for this
                    // enrollment and course.
                    EnrollCourseComment enrollCourseComment = enrollCourseCommentDao.getEnrollCourseComment(enrollCourse.getEnrollId(),
                            enrollCourse.getCourseId(), studentId);
                    course.setIsComment(enrollCourseComment != null ? BizConf.TRUE : BizConf.FALSE);
                    result.add(course);
                }
            }
        }
        return result;
    }

    /**
     * Loads id, name and code of the given classes, keyed by id. An empty dao result gives an
     * empty map.
     */
    Map<Long, Class> getAndCacheClass(Collection<Long> classIds) {
        List<Class> classes = classDao.getByIds(classIds, "id", "name", "code");
        Map<Long, Class> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(classes)) {
            cache = BaseUtils.<Class, Long>listToMap(classes, "id");
        }
        return cache;
    }

    /**
     * Lists each lesson of one course in an enrollment with its number and status label, plus its
     * start and end time in epoch milliseconds once scheduled. Unknown status values get a null
     * label. Lessons without a class detail or a scheduled lesson get null times.
     */
    @Override
    public List<StudentCourseLessonDto> getStudentCourseDetail(Long enrollId, Long courseId) {
        List<StudentCourseLessonDto> result = Lists.newArrayList();
        List<EnrollStudentLesson> lessons = enrollStudentLessonDao.getEnrollCourseLessons(enrollId, courseId);
        if (CollectionUtils.isNotEmpty(lessons)) {
            Set<Long> classCourseDetailIds = BaseUtils.<EnrollStudentLesson, Long>getPropertiesList(lessons, "classCourseDetailId");
            Map<Long, OrgClassLesson> cache = getAndCacheClassLesson(classCourseDetailIds);
            StudentCourseLessonDto item = null;
            OrgClassLesson classLesson = null;
            for (EnrollStudentLesson lesson : lessons) {
                item = new StudentCourseLessonDto();
                // consumTime is excluded from the property copy, so the dto's consumTime is not
                // filled from the lesson here.
                BeanUtils.copyProperties(lesson, item, "consumTime");
                item.setIndex(lesson.getNumber());
                item.setStatusStr(StudentLessonStatus.get(item.getStatus()) == null ? null : StudentLessonStatus.get(item.getStatus()).getLabel());
                Long classCourseDetailId = lesson.getClassCourseDetailId();
                if (classCourseDetailId != null && classCourseDetailId > 0 && cache.containsKey(classCourseDetailId)) {
                    classLesson = cache.get(classCourseDetailId);
                    item.setStartTime(classLesson.getStartTime().getTime());
                    item.setEndTime(classLesson.getEndTime().getTime());
                } else {
                    item.setStartTime(null);
                    item.setEndTime(null);
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Maps each class course detail id to its scheduled OrgClassLesson in two batched steps:
     * details to lessonIds, then lessons by id. Details whose lessonId is null, 0 (as set by
     * convertAndSaveClassCourseDetail) or not found are left out.
     */
    Map<Long, OrgClassLesson> getAndCacheClassLesson(Collection<Long> classCourseDetailIds) {
        Map<Long, OrgClassLesson> cache = Maps.newHashMap();
        Map<Long, OrgClassLesson> lessonCache = Maps.newHashMap();
        List<ClassCourseDetail> details = classCourseDetailDao.getByIds(classCourseDetailIds);
        if (CollectionUtils.isNotEmpty(details)) {
            Set<Long> lessonIds = BaseUtils.<ClassCourseDetail, Long>getPropertiesList(details, "lessonId");
            if (CollectionUtils.isNotEmpty(lessonIds)) {
                List<OrgClassLesson> lessons = orgClassLessonDao.getByIds(lessonIds);
                lessonCache = BaseUtils.<OrgClassLesson, Long>listToMap(lessons, "id");
            }
            Long id = null;
            Long lessonId = null;
            for (ClassCourseDetail detail : details) {
                id = detail.getId();
                lessonId = detail.getLessonId();
                if (lessonId != null && lessonId > 0 && lessonCache.containsKey(lessonId)) {
                    OrgClassLesson lesson = lessonCache.get(lessonId);
                    cache.put(id, lesson);
                }
            }
        }
        return cache;
    }

    /**
     * Records a refund application for one course in one transaction. It saves a refund record
     * with the requested amount multiplied by BizConf.ONE_YUAN_TO_FEN, and an ONGOING audit record
     * pointing to it. Courses already refunded and discarded records are refused. This method
     * leaves the enroll course and its lessons unchanged.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refundApply(RefundReq refundReq) {
        Long enrollId = refundReq.getEnrollId();
        Long courseId = refundReq.getCourseId();
        Long refundMoney = BaseUtils.multiply(refundReq.getRefundMoney(), BizConf.ONE_YUAN_TO_FEN);
        EnrollCourse course = enrollCourseDao.getEnrollCourse(enrollId, courseId);
        if (course != null) {
            if (course.getIsRefund() == BizConf.TRUE.intValue()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课程已退费，不能重复操作");
            }
            EnrollRecord record = enrollRecordDao.getById(enrollId);
            if (record.getStatus() == EnrollStatus.INVALID.getStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已作废的报名记录不能申请退费");
            }
            Student student = studentDao.getById(record.getStudentId());
            School school = schoolDao.getById(student.getSchoolId());
            BaseLoginUser user = LoginUtil.getCurrentUser();
            // The consumed lesson count from these statistics is what is stored as the refund
            // record's refundLesson.
            EnrollCourseStatisticsDto info = enrollStudentLessonDao.getEnrollEnrollStatistics(enrollId,
                    courseId);
            EnrollRefundRecord refundRecord = transformToRefundRecor(user, student, course,
                    info.getConsumLessons(), refundMoney, record, school);
            Date now = new Date();
            // The refund record is saved before the audit record, because the audit's targetId is
            // the refund record's generated id, which getAuditRefundDetail follows back.
            enrollRefundRecordDao.save(refundRecord);
            AuditRecord auditRecord = new AuditRecord();
            auditRecord.setApplyId(user.getUserId());
            auditRecord.setApplyRemarks(refundReq.getRemark());
            auditRecord.setApplyTime(now);
            auditRecord.setApplyType(ApplyType.AUDIT_REFUND.getType());
            // auditId 0 and a null auditTime leave the application without an auditor, and
            // fillAuditInfo reads 0 as no auditor.
            auditRecord.setAuditId(0L);
            auditRecord.setAuditTime(null);
            auditRecord.setAuditRemarks("");
            // The audit text is the AUDIT_REFUND template filled with name, mobile, course name,
            // original price, discount label, discount amount, amount paid and the requested
            // refund. Prices are divided by BizConf.ONE_YUAN_TO_FEN to two decimals, and a null or
            // zero discount shows as 0.
            Double originPrice = BaseUtils.divided(course.getCoursePrice(), BizConf.ONE_YUAN_TO_FEN, 2);
            String discountType = DiscountType.get(course.getDiscountType()).getLabel();
            Double discountMoney = (course.getDiscountMoney() != null && course.getDiscountMoney() != 0) ?
                    BaseUtils.divided(course.getDiscountMoney(), BizConf.ONE_YUAN_TO_FEN, 2).doubleValue() : 0;
            Double realPrice = BaseUtils.divided(course.getRealPay(), BizConf.ONE_YUAN_TO_FEN, 2);
            String content = String.format(ApplyType.AUDIT_REFUND.getContent(), student.getName(), student.getMobile(), course.getCourseName(), originPrice, discountType, discountMoney, realPrice, refundReq.getRefundMoney());
            auditRecord.setContent(content);
            auditRecord.setCreateTime(now);
            auditRecord.setStatus(AuditStatus.ONGOING.getStatus());
            auditRecord.setTargetId(refundRecord.getId());
            auditRecord.setUpdateTime(now);
            auditRecordDao.save(auditRecord);
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "报名记录中没有这个课程");
        }
    }

    /**
     * Builds the unsaved refund record from the course, student, school and record. When the
     * school is null, the student's schoolId is kept with an empty school name.
     */
    EnrollRefundRecord transformToRefundRecor(BaseLoginUser user, Student student,
                                              EnrollCourse course, int refundLessons, Long refundMoney, EnrollRecord record, School school) {
        EnrollRefundRecord refundRecord = new EnrollRefundRecord();
        refundRecord.setCourseId(course.getCourseId());
        refundRecord.setCourseName(course.getCourseName());
        refundRecord.setCreateTime(new Date());
        refundRecord.setCreatorId(user.getUserId());
        refundRecord.setCreatorName(user.getUserName());
        refundRecord.setEnrollCourseId(course.getId());
        refundRecord.setEnrollId(course.getEnrollId());
        refundRecord.setRefundLesson(refundLessons);
        refundRecord.setRefundMoney(refundMoney);
        refundRecord.setStudentId(student.getId());
        refundRecord.setStudentName(student.getName());
        refundRecord.setSchoolId(school != null ? school.getId() : student.getSchoolId());
        refundRecord.setSchoolName(school != null ? school.getName() : "");
        refundRecord.setChannelType(record.getChannelType());
        refundRecord.setMobile(student.getMobile());
        refundRecord.setPayType(record.getPayType());
        refundRecord.setStatus(AuditStatus.ONGOING.getStatus());
        return refundRecord;
    }

    /**
     * Lists refund applications through the dao's filters, then fills them in from batch-loaded
     * students, schools, staff users, enrollment records and enroll courses. Start and end times
     * go to the dao as given, without the whole-day widening used by the enrollment searches. A
     * refund whose student is not found is left out of the result.
     */
    @Override
    public List<RefundListResp> searchRefund(SearchEnrollRecordReq params, PageDto pageDto) {
        List<EnrollRefundRecord> records = enrollRefundRecordDao.searchRefund(params.getQuery(),
                params.getSchoolId(), params.getCourseId(), params.getPayType(),
                params.getChannelType(), params.getStatus(), params.getStartTime(), params.getEndTime(), pageDto);
        List<RefundListResp> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(records)) {
            Set<Long> studentIds = BaseUtils.<EnrollRefundRecord, Long>getPropertiesList(records, "studentId");
            List<Student> students = studentDao.getByIds(studentIds);
            Set<Long> enrollIds = BaseUtils.<EnrollRefundRecord, Long>getPropertiesList(records, "enrollId");
            Set<Long> enrollCourseIds = BaseUtils.<EnrollRefundRecord, Long>getPropertiesList(records, "enrollCourseId");
            Map<Long, Student> cache = BaseUtils.<Student, Long>listToMap(students, "id");
            Map<Long, School> schoolCache = getAndCacheSchool(cache);
            Map<Long, User> userCache = getAndCacheUser(cache);
            Map<Long, EnrollRecord> enrollCache = getAndCacheRecord(enrollIds);
            Map<Long, EnrollCourse> courseCache = getAndCacheEnrollCourse(enrollCourseIds);
            RefundListResp target = null;
            for (EnrollRefundRecord record : records) {
                Long studentId = record.getStudentId();
                Long enrollId = record.getEnrollId();
                target = new RefundListResp();
                if (cache.containsKey(studentId)) {
                    Student student = cache.get(studentId);
                    target.setId(record.getId());
                    target.setEnrollId(enrollId);
                    target.setStudentId(studentId);
                    target.setAgent(student.getAgent());
                    target.setStudentName(student.getName());
                    target.setMobile(student.getMobile());
                    target.setChannelTypeStr(ChannelType.get(student.getChannelType()).getLabel());
                    target.setSourceDetail(student.getSourceDetail());
                    target.setStudySchool(student.getStudySchool());
                    // Both the status value and its label come from AuditStatus.get, so the dto
                    // holds the enum's own status value.
                    target.setStatus(AuditStatus.get(record.getStatus()).getStatus());
                    target.setStatusStr(AuditStatus.get(record.getStatus()).getLabel());
                    target.setPayType(record.getPayType());
                    target.setPayTypeStr(PayType.get(record.getPayType()).getLabel());
                    target.setCreateTime(record.getCreateTime().getTime());
                    target.setCreateTimeStr(BaseUtils.getFormatTime(record.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
                    // refundTime is the audit time. It stays null, with an empty string for the
                    // text form, while the application has no audit time.
                    target.setRefundTime(record.getAuditTime() == null ? null : record.getAuditTime().getTime());
                    target.setRefundTimeStr(record.getAuditTime() == null ? "" : BaseUtils.getFormatTime(record.getAuditTime(), "yyyy-MM-dd HH:mm:ss"));
                    target.setSchoolId(student.getSchoolId());
                    if (schoolCache.containsKey(student.getSchoolId())) {
                        target.setSchoolName(schoolCache.get(student.getSchoolId()).getName());
                    } else {
                        target.setSchoolName("");
                    }
                    // A null or non-positive refund amount shows as 0.0; positive ones are divided
                    // by BizConf.ONE_YUAN_TO_FEN to two decimals.
                    Long refundMoney = record.getRefundMoney();
                    if (refundMoney != null && refundMoney > 0) {
                        target.setRefundMoney(BaseUtils.divided(refundMoney, BizConf.ONE_YUAN_TO_FEN, 2));
                    } else {
                        target.setRefundMoney(NumberUtils.DOUBLE_ZERO);
                    }
                    Long assistantId = student.getAssistantId();
                    Long adviserId = student.getAdviserId();
                    Long creatorId = student.getCreatorId();
                    Long tmkId = student.getTmkId();
                    // Staff names are set only when the id is in userCache. getAndCacheUser
                    // skipped non-positive ids, so an unassigned role leaves the field unset.
                    if (userCache.containsKey(assistantId)) {
                        target.setAssistant(userCache.get(assistantId).getName());
                    }

                    if (userCache.containsKey(adviserId)) {
                        target.setAdviser(userCache.get(adviserId).getName());
                    }

                    if (userCache.containsKey(creatorId)) {
                        target.setCreatorName(userCache.get(creatorId).getName());
                    }

                    if (userCache.containsKey(tmkId)) {
                        target.setTmk(userCache.get(tmkId).getName());
                    }
                    // Enrollment time is filled only when the record is found and has an
                    // enrollTime, which deposit records do not get until finalPay.
                    if (enrollCache.containsKey(enrollId) && enrollCache.get(enrollId).getEnrollTime() != null) {
                        target.setEnrollTime(enrollCache.get(enrollId).getEnrollTime().getTime());
                        target.setEnrollTimeStr(BaseUtils.getFormatTime(enrollCache.get(enrollId).getEnrollTime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                    Long enrollCourseId = record.getEnrollCourseId();
                    // Course fields are filled only when the enroll course was loaded. Any amount
                    // that is null or not positive shows as 0.0.
                    if (courseCache.containsKey(enrollCourseId)) {
                        EnrollCourse enrollCourse = courseCache.get(enrollCourseId);
                        target.setCoursePrice((enrollCourse.getCoursePrice() != null && enrollCourse.getCoursePrice() > 0) ? BaseUtils.divided(enrollCourse.getCoursePrice(), BizConf.ONE_YUAN_TO_FEN, 2).doubleValue() : NumberUtils.DOUBLE_ZERO);
                        target.setRealPrice((enrollCourse.getRealPay() != null && enrollCourse.getRealPay() > 0) ? BaseUtils.divided(enrollCourse.getRealPay(), BizConf.ONE_YUAN_TO_FEN, 2).doubleValue() : NumberUtils.DOUBLE_ZERO);
                        target.setDiscountMoney((enrollCourse.getDiscountMoney() != null && enrollCourse.getDiscountMoney() > 0) ? BaseUtils.divided(enrollCourse.getDiscountMoney(), BizConf.ONE_YUAN_TO_FEN, 2).doubleValue() : NumberUtils.DOUBLE_ZERO);
                        target.setDiscountType(enrollCourse.getDiscountType());
                        target.setDiscountTypeStr(DiscountType.get(enrollCourse.getDiscountType()).getLabel());
                        target.setCourseId(enrollCourse.getCourseId());
                        target.setCourseName(enrollCourse.getCourseName());
                        target.setCourseType(enrollCourse.getCourseType());
                        target.setCourseTypeStr(CourseType.get(enrollCourse.getCourseType()).getLabel());
                    }
                    result.add(target);
                }
            }
        }
        return result;
    }

    /**
     * Empty input returns an empty map without a query; otherwise the records are keyed by id.
     */
    Map<Long, EnrollRecord> getAndCacheRecord(Collection<Long> enrollIds) {
        Map<Long, EnrollRecord> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(enrollIds)) {
            List<EnrollRecord> records = enrollRecordDao.getByIds(enrollIds);
            if (CollectionUtils.isNotEmpty(records)) {
                cache = BaseUtils.<EnrollRecord, Long>listToMap(records, "id");
            }
        }
        return cache;
    }

    /**
     * Same pattern as getAndCacheRecord, applied to enroll courses.
     */
    Map<Long, EnrollCourse> getAndCacheEnrollCourse(Collection<Long> enrollCourseIds) {
        Map<Long, EnrollCourse> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(enrollCourseIds)) {
            List<EnrollCourse> enrollCourses = enrollCourseDao.getByIds(enrollCourseIds);
            if (CollectionUtils.isNotEmpty(enrollCourses)) {
                cache = BaseUtils.<EnrollCourse, Long>listToMap(enrollCourses, "id");
            }
        }
        return cache;
    }

    /**
     * Overwrites enrollTime with the given epoch milliseconds and updates updateTime. An unknown
     * id does nothing, and no other field of the record is checked.
     */
    @Override
    public void modifyEnrollRecordTime(Long id, Long enrollTime) {
        EnrollRecord record = enrollRecordDao.getById(id);
        if (record != null) {
            record.setEnrollTime(new Date(enrollTime));
            record.setUpdateTime(new Date());
            enrollRecordDao.update(record, "enrollTime", "updateTime");
        }
    }

}
