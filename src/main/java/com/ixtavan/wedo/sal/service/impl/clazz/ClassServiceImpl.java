/*
 * Handles classes in a teaching system. It creates and edits classes with their schools, courses
 * and numbered lesson slots, lists and searches them, moves students into and out of them, inserts
 * single lessons, records trial lessons and freezes or restores students. Most methods first load
 * related rows in batches into maps keyed by id, then assemble response DTOs from those maps.
 * Joining takes two steps. joinClass previews the class slots next to the student's enrolled
 * lessons, and joinConfirm pairs chosen slots with those lessons, locks them and locks the enroll
 * courses to the class. Quitting removes those locks again, and when the student count read
 * beforehand is 1, quitAfter cancels the scheduled lessons behind the slots. The public writing
 * methods run in transactions that roll back on any exception, so a BusinessException thrown
 * midway undoes earlier writes.
 */
package com.ixtavan.wedo.sal.service.impl.clazz;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ClassStatus;
import com.ixtavan.wedo.common.enums.ClassStudentRecordType;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.EnrollStatus;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.PayType;
import com.ixtavan.wedo.common.enums.StudentBrowseType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.enums.StudentStatus;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameAndMobileDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.IdAndNameRemarkDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassSchoolDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassStudentRecordDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassTeacherDefaultDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.dao.impl.course.ClassCourse;
import com.ixtavan.wedo.dal.edu.po.Class;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.edu.po.ClassSchool;
import com.ixtavan.wedo.dal.edu.po.ClassStudentRecord;
import com.ixtavan.wedo.dal.edu.po.ClassTeacherDefault;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.edu.po.CourseDetail;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.ixtavan.wedo.dal.finance.dao.EnrollCourseDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollRecordDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.dto.LockCourseListDto;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollRecord;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.RoomDetailDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.dto.clazz.ClassAddDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassCourseListDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassListDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassScheduleRuleDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassStudentListDto;
import com.ixtavan.wedo.sal.dto.clazz.CourseSubTypeDto;
import com.ixtavan.wedo.sal.dto.clazz.EnrollStudentLessonResp;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassCourseResp;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassDto;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassEnrollLessonReq;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassReq;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassResp;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassSubTypeResp;
import com.ixtavan.wedo.sal.service.clazz.ClassService;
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
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean whose only collaborators are field-injected DAOs. Apart from them it keeps
 * no mutable state, so the single default-scoped instance serves every caller.
 */
@Service
public class ClassServiceImpl implements ClassService {

    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);

    /**
     * Injected DAOs. classCourseDetailDao holds one row per numbered lesson slot of a class
     * course. enrollStudentLessonDao holds one row per enrolled lesson of a student, and joining
     * links those rows to slots through classCourseDetailId.
     */
    @Autowired
    private ClassDao classDao;
    @Autowired
    private ClassCourseDao classCourseDao;
    @Autowired
    private ClassSchoolDao classSchoolDao;
    @Autowired
    private StudentDao studentDao;
    @Autowired
    private SchoolDao schoolDao;
    @Autowired
    private CourseDao courseDao;
    @Autowired
    private CourseSubTypeDao courseSubTypeDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private CourseDetailDao courseDetailDao;
    @Autowired
    private ClassTeacherDefaultDao classTeacherDefaultDao;
    @Autowired
    private RoomDetailDao roomDetailDao;
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;
    @Autowired
    private EnrollRecordDao enrollRecordDao;
    @Autowired
    private EnrollCourseDao enrollCourseDao;
    @Autowired
    private ClassStudentRecordDao classStudentRecordDao;
    @Autowired
    private OrgClassLessonDao orgClassLessonDao;
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;
    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;

    /**
     * Pages classes by the given filters and adds each one's student count, schools and courses.
     * The three lookups run once for the whole page, keyed by class id, and the loop only reads
     * from the resulting maps, so the number of queries does not grow with the page size. A class
     * missing from a map gets a count of 0 or an empty list rather than null.
     */
    @Override
    public List<ClassListDto> searchClass(String query, Integer classType, Collection<Integer> status, Date startTime, Date endTime,
            PageDto pageDto) {
        List<Class> classes = this.classDao.searchClassByParams(query, classType, status, startTime, endTime, pageDto);
        List<ClassListDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(classes)) {
            Set<Long> classIds = BaseUtils.getPropertiesList(classes, "id");
            //缓存报名学生数
            Map<Long, Integer> cache = this.enrollCourseDao.batchQueryClassStudentCount(classIds);
            Map<Long, Collection<IdAndNameDto>> schoolCache = this.getAndCacheClassSchool(classIds);
            Map<Long, Collection<IdAndNameDto>> courseCache = this.classCourseDao.getClassCourses(classIds);
            for (Class clazz : classes) {
                Long classId = clazz.getId();
                ClassListDto item = this.extractAndPackage(clazz);
                int count = 0;
                if (cache.containsKey(clazz.getId())) {
                    count = cache.get(clazz.getId());
                }
                if (schoolCache.containsKey(clazz.getId())) {
                    item.setSchools(schoolCache.get(classId));
                } else {
                    item.setSchools(Collections.emptyList());
                }
                if (courseCache.containsKey(classId)) {
                    item.setCourses(courseCache.get(classId));
                } else {
                    item.setCourses(Collections.emptyList());
                }
                item.setStudentCount(count);
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns a map from class id to that class's school id and name pairs. Classes without
     * schools are absent from the map, and searchClass treats that as an empty list.
     */
    Map<Long, Collection<IdAndNameDto>> getAndCacheClassSchool(Collection<Long> classIds) {
        return this.classSchoolDao.getClassesSchools(classIds);
    }

    /**
     * Copies the class entity into the list DTO. The caller fills in the student count, schools
     * and courses afterwards.
     */
    ClassListDto extractAndPackage(Class clazz) {
        return ClassListDto.convertToDto(clazz);
    }

    /**
     * A positive id means an existing class to edit. A null, zero or negative id creates a new
     * class. The whole call is one transaction rolled back on any exception, so a failure while
     * writing schools, courses or lesson slots also undoes the class row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdate(ClassAddDto params) {
        if (params.getId() != null && params.getId() > NumberUtils.LONG_ZERO) {
            this.edit(params);
        } else {
            this.add(params);
        }
    }

    /**
     * Creates a class. The class type is derived from the chosen courses rather than taken from
     * the request. The class row is saved first, and the id read back from the saved entity then
     * goes on every school link, course link and lesson slot written after it.
     */
    void add(ClassAddDto params) {
        List<? extends IdAndNameDto> courses = params.getCourses();
        final int classType = this.getClassType(courses);
        Class clazz = params.convertToPo();
        clazz.setClassType(classType);
        this.classDao.save(clazz);
        this.saveClassSchool(clazz.getId(), params.getSchools());
        this.saveClassCourse(clazz.getId(), params.getCourses());
        this.saveClassCourseDetail(clazz.getId(), params.getCourses());
    }

    /**
     * Derives the class type from the chosen courses, which are loaded by id. With exactly one
     * course, the class takes that course's type, 1v1 included. With several courses, any 1v1
     * course is rejected; otherwise ONEvN wins over ONEvG. For example, ONEvN plus ONEvG gives
     * ONEvN, two ONEvG courses give ONEvG, and any other mix fails as unsupported. Every path
     * either overwrites the initial 1v1 value or throws.
     */
    int getClassType(List<? extends IdAndNameDto> courses) {
        int classType = CourseType.ONEvOne.getType();
        Set<Long> courseIds = BaseUtils.getPropertiesList(courses, "id");
        List<Course> classCourses = this.courseDao.getByIds(courseIds);
        if (courses.size() == NumberUtils.INTEGER_ONE) {
            classType = classCourses.get(0).getCourseType();
        } else {
            Set<Long> courseTypes = BaseUtils.getPropertiesList(classCourses, "courseType");
            if (courseTypes.contains(CourseType.ONEvOne.getType())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级中不能手动添加1v1的课程");
            } else if (courseTypes.contains(CourseType.ONEvN.getType())) {
                classType = CourseType.ONEvN.getType();
            } else if (courseTypes.contains(CourseType.ONEvG.getType())) {
                classType = CourseType.ONEvG.getType();
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不支持的课程类型");
            }
        }
        return classType;
    }

    /**
     * Deletes every lesson slot of the class, whatever its lessonId or status, so that
     * saveClassCourseDetail can rebuild the slots from nothing.
     */
    void delClassCourseDetail(Long classId) {
        Map<String, Object> delCondition = Maps.newHashMap();
        delCondition.put("classId", classId);
        this.classCourseDetailDao.delByCondition(delCondition);
    }

    /**
     * Expands each chosen course into numbered lesson slots from its detail rows, one detail per
     * sub type with an amount. A detail with amount 3 yields slots numbered 1, 2 and 3, and
     * numbering restarts at 1 for the next detail. Each slot starts with lessonId 0 and the
     * unscheduled status, ready for scheduling to attach a lesson. Courses without detail rows
     * yield no slots, and nothing is saved if no slot was built.
     */
    void saveClassCourseDetail(Long classId, final List<? extends IdAndNameDto> courses) {
        if (CollectionUtils.isNotEmpty(courses)) {
            List<ClassCourseDetail> classCourseDetails = Lists.newArrayList();
            Set<Long> courseIds = BaseUtils.getPropertiesList(courses, "id");
            Map<Long, List<CourseDetail>> resultMap = this.courseDetailDao.getCourseDetailByCourseId(courseIds);
            if (!resultMap.isEmpty()) {
                ClassCourseDetail classCourseDetail = null;
                for (IdAndNameDto dto : courses) {
                    Long courseId = dto.getId();
                    String courseName = dto.getName();
                    List<CourseDetail> details = resultMap.get(courseId);
                    if (CollectionUtils.isNotEmpty(details)) {
                        for (CourseDetail detail : details) {
                            //新建班级
                            if (classId == null && detail.getCourseType() == CourseType.ONEvOne.getType()) {
                                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新增班级中不能添加1v1的课程");
                            }
                            // The index runs from 1 up to the amount inclusive, so an amount of 0
                            // or less adds no slot for that detail.
                            for (int index = 1; index <= detail.getAmount(); index++) {
                                classCourseDetail = new ClassCourseDetail();
                                classCourseDetail.setClassId(classId);
                                classCourseDetail.setCourseId(courseId);
                                classCourseDetail.setCourseName(courseName);
                                classCourseDetail.setNumber(index);
                                classCourseDetail.setLessonId(NumberUtils.LONG_ZERO);
                                classCourseDetail.setLessonStatus(LessonStatus.UN_SCHEDULE.getStatus());
                                classCourseDetail.setSubTypeId(detail.getSubTypeId());
                                classCourseDetail.setSubTypeName(detail.getSubTypeName());
                                classCourseDetails.add(classCourseDetail);
                            }
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(classCourseDetails)) {
                this.classCourseDetailDao.saveAll(classCourseDetails);
            }
        }
    }

    /**
     * Inserts one class-school link per given school and copies the name from the request. A null
     * or empty list writes nothing. edit deletes the old links first when replacing them.
     */
    void saveClassSchool(Long classId, List<? extends IdAndNameDto> schools) {
        if (CollectionUtils.isNotEmpty(schools)) {
            List<ClassSchool> classSchools = Lists.newArrayList();
            ClassSchool classSchool = null;
            for (IdAndNameDto school : schools) {
                classSchool = new ClassSchool();
                classSchool.setClassId(classId);
                classSchool.setSchoolId(school.getId());
                classSchool.setSchoolName(school.getName());
                classSchools.add(classSchool);
            }
            this.classSchoolDao.saveAll(classSchools);
        }
    }

    /**
     * Inserts one class-course link per given course, storing the name supplied in the request. A
     * null or empty list writes nothing.
     */
    void saveClassCourse(Long classId, List<? extends IdAndNameDto> courses) {
        if (CollectionUtils.isNotEmpty(courses)) {
            List<ClassCourse> classCourses = Lists.newArrayList();
            ClassCourse classCourse = null;
            for (IdAndNameDto course : courses) {
                classCourse = new ClassCourse();
                classCourse.setClassId(classId);
                classCourse.setCourseId(course.getId());
                classCourse.setCourseName(course.getName());
                classCourses.add(classCourse);
            }
            this.classCourseDao.saveAll(classCourses);
        }
    }

    /**
     * Updates an existing class in place. editBefore runs first, so its checks see the stored
     * status, course links and count limit before anything changes. Unlike add, the class type is
     * copied from the request. Schools and courses are replaced only when the request supplies a
     * non-empty list; an empty list keeps the existing links. A missing class turns the call into
     * a silent no-op.
     */
    void edit(ClassAddDto params) {
        Long classId = params.getId();
        Class clazz = this.classDao.getById(params.getId());
        if (clazz != null) {
            this.editBefore(clazz, params);
            // Captured before delClassCourse removes the old links. Read afterwards, the stored
            // course set would already equal the new one, and the slot rebuild below would never
            // run.
            Set<Long> oldCourseIds = BaseUtils.getPropertiesList(this.classCourseDao.getClassCourseByClassId(classId), "courseId");
            clazz.setClassType(params.getClassType());
            clazz.setCountLimit(params.getCountLimit());
            clazz.setName(params.getName());
            clazz.setRemark(params.getRemark());
            // Start and end arrive as epoch milliseconds for the Date constructor. A null value
            // stores a null time.
            clazz.setStartTime(params.getStartTime() == null ? null : new Date(params.getStartTime()));
            clazz.setEndTime(params.getEndTime() == null ? null : new Date(params.getEndTime()));
            clazz.setUpdateTime(new Date());
            // Only the listed columns are written, so status, code and default room keep their
            // stored values.
            this.classDao.update(clazz, "classType", "countLimit", "name", "remark", "startTime", "endTime", "updateTime");
            this.delClassSchool(classId, params.getSchools());
            this.delClassCourse(classId, params.getCourses());
            this.saveClassSchool(clazz.getId(), params.getSchools());
            this.saveClassCourse(clazz.getId(), params.getCourses());
            // Class lesson details are rebuilt only when the courses change. Existing rows, with
            // their lessonId and status, are then replaced by fresh unscheduled rows.
            if (CollectionUtils.isNotEmpty(params.getCourses()) && !oldCourseIds.equals(BaseUtils.getPropertiesList(params.getCourses(), "id"))) {
                this.delClassCourseDetail(classId);
                this.saveClassCourseDetail(classId, params.getCourses());
            }
        }
    }

    /**
     * Picks how strictly an edit is checked from the class status. An unscheduled class is checked
     * only once it has student lessons: with 0 students its courses and limit may change freely,
     * with 2 they may not. Classes applied for scheduling or being scheduled are always checked.
     * Finished classes and any status not listed reject the edit outright.
     */
    void editBefore(Class clazz, ClassAddDto params) {
        int status = clazz.getStatus();
        switch (ClassStatus.get(status)) {

            case UN_SCHEDULE:
                int classStudentCount = this.enrollStudentLessonDao.getStudentCountByClassId(clazz.getId(), null);
                if (classStudentCount > 0)
                    this.codeAndClassTypeAndCourseCheck(clazz, params);
                break;
            case READY_SCHEDULE:
                this.codeAndClassTypeAndCourseCheck(clazz, params);
                break;
            case SCHDULEING:
                this.codeAndClassTypeAndCourseCheck(clazz, params);
                break;
            case FINISHED:
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已结课的班级不允许修改任何信息");
            default:
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不识别的班级状态");
        }
    }

    void editPropCheck(Class clazz, ClassAddDto params) {

    }

    /**
     * Guards edits of classes that already have students or a scheduling request. When the request
     * carries courses and the class already has course links, the two id sets must be equal
     * regardless of order. For example, {1,2} against {2,1} passes, while {1,2} against {1,3}
     * fails. The count-limit comparison sits in the same branch, so a request without courses
     * skips both checks.
     */
    void codeAndClassTypeAndCourseCheck(Class clazz, ClassAddDto params) {
        if (CollectionUtils.isNotEmpty(params.getCourses())) {
            List<? extends IdAndNameDto> newCourses = params.getCourses();
            List<ClassCourse> oldCourses = this.classCourseDao.getClassCourseByClassId(clazz.getId());
            if (CollectionUtils.isNotEmpty(oldCourses)) {
                Set<Long> oldCourseIds = BaseUtils.getPropertiesList(oldCourses, "courseId");
                Set<Long> newCourseIds = BaseUtils.getPropertiesList(newCourses, "id");
                if (!oldCourseIds.equals(newCourseIds))
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已申请排课、排课中或者有学员进入的班级不能修改班级课程");
            }
            if (clazz.getCountLimit() != params.getCountLimit()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已申请排课、排课中或者有学员进入的班级不能修改班级人数限制");
            }
        }
    }

    /**
     * Clears all school links of the class, but only when replacement schools were supplied.
     * Paired with saveClassSchool, this keeps existing links when the list is empty.
     */
    void delClassSchool(Long classId, List<? extends IdAndNameDto> schools) {
        if (CollectionUtils.isNotEmpty(schools)) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("classId", classId);
            this.classSchoolDao.delByCondition(params);
        }
    }

    /**
     * Uses the same rule for course links as delClassSchool uses for schools: delete only when a
     * non-empty replacement list follows.
     */
    void delClassCourse(Long classId, List<? extends IdAndNameDto> courses) {
        if (CollectionUtils.isNotEmpty(courses)) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("classId", classId);
            this.classCourseDao.delByCondition(params);
        }
    }

    /**
     * Previews a join and writes nothing. joinBefore validates the class and its capacity, then
     * doJoin lists the class's lesson slots next to the student's available enrolled lessons, so
     * the caller can choose slots for joinConfirm.
     */
    @Override
    public JoinClassResp joinClass(JoinClassDto params) throws JsonParseException, JsonMappingException, IOException {
        IdAndNameDto student = params.getStudent();
        Class clazz = this.classDao.getById(params.getId());
        this.joinBefore(clazz, student);
        return this.doJoin(clazz, student);
    }

    /**
     * Rejects a missing class, a 1v1 class, a full class and a class that has already consumed
     * lessons. Capacity counts students who joined normally or by insertion. With 10 such students
     * and a limit of 10, adding one gives 11 and fails; with 9 it passes. Consumed lessons are
     * counted over all slots of the class, and any positive count points the user to the insertion
     * flow instead.
     */
    void joinBefore(Class clazz, IdAndNameDto student) {
        if (clazz == null) {
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "班级不存在或已经被删除");
        } else if (clazz.getClassType() == CourseType.ONEvOne.getType()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "1v1的班级不能添加学员");
        }
        Long classId = clazz.getId();
        int enrollStudentCount = this.enrollStudentLessonDao.getStudentCountByClassId(classId, Sets.newHashSet(JoinLessonType.NORMAL.getStatus(),
                JoinLessonType.INSERT.getStatus()));
        if (enrollStudentCount + 1 > clazz.getCountLimit()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    "班级已有人数【" + enrollStudentCount + "】,即将进班人数【" + 1 + "】，超过班级限制人数【" + clazz.getCountLimit() + "】");
        }
        final int consumLessonCount = this.classCourseDetailDao.getClassDetailLessonCount(classId, null, LessonStatus.CONSUMED.getStatus());
        if (consumLessonCount > 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级已课消【" + consumLessonCount + "】节课，不能正常进班，请使用插班功能");
        }
    }

    /**
     * Groups the student's enrolled lessons in the given courses by course id, then by sub type
     * id. All enroll records of the student are loaded, the enroll courses and lessons are then
     * queried with BizConf.FALSE, and the lessons are bucketed. A student without enroll records
     * gets an empty map, which doJoin reports as a course mismatch.
     */
    Map<Long, Map<Long, List<EnrollStudentLesson>>> getAndCacheEnrollStudentLesson(Long studentId, Collection<Long> courseIds) {
        //<课程id,<课程下面细分的单项id,单项下面的课时列表>>
        Map<Long, Map<Long, List<EnrollStudentLesson>>> resultCache = Maps.newHashMap();
        List<EnrollRecord> records = this.enrollRecordDao.searchEnrollRecordByStudentIds(Sets.newHashSet(studentId));
        if (CollectionUtils.isNotEmpty(records)) {
            Set<Long> enrollIds = BaseUtils.getPropertiesList(records, "id");
            List<EnrollCourse> enrollCourses = this.enrollCourseDao.searchEnrollCourseByCourseId(enrollIds, courseIds, BizConf.FALSE);
            // Enroll records exist but no enroll course of these courses matches the queried
            // state, which the error text calls not yet locked. The join cannot go on, so this
            // throws rather than returning an empty map.
            if (!CollectionUtils.isNotEmpty(enrollCourses)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学生没有已报名未锁定的课程可以进入班级");
            }
            List<EnrollStudentLesson> enrollLessons = this.enrollStudentLessonDao.getStudentLessonsByParams(enrollIds, courseIds, BizConf.FALSE);
            if (CollectionUtils.isNotEmpty(enrollLessons)) {
                for (EnrollStudentLesson enrollLesson : enrollLessons) {
                    Long courseId = enrollLesson.getCourseId();
                    Long subTypeId = enrollLesson.getSubTypeId();
                    // Builds the nested map on demand. A new course gets a fresh sub-type map, a
                    // new sub type gets a fresh list, and later lessons are appended to the
                    // existing list.
                    if (resultCache.containsKey(courseId)) {
                        Map<Long, List<EnrollStudentLesson>> subTypeCache = resultCache.get(courseId);
                        if (subTypeCache.containsKey(subTypeId)) {
                            subTypeCache.get(subTypeId).add(enrollLesson);
                        } else {
                            List<EnrollStudentLesson> subTypeList = Lists.newArrayList();
                            subTypeList.add(enrollLesson);
                            subTypeCache.put(subTypeId, subTypeList);
                        }
                        resultCache.put(courseId, subTypeCache);
                    } else {
                        Map<Long, List<EnrollStudentLesson>> subTypeCache = Maps.newHashMap();
                        List<EnrollStudentLesson> subTypeList = Lists.newArrayList(enrollLesson);
                        subTypeCache.put(subTypeId, subTypeList);
                        resultCache.put(courseId, subTypeCache);
                    }
                }
            }
        }
        return resultCache;
    }

    /**
     * Loads the scheduled lessons behind the class slots and keys them by id. Slots with lessonId
     * 0 find no entry, and doJoin then keeps them as unscheduled.
     */
    Map<Long, OrgClassLesson> getAndCacheClassCourseDetailLesson(Collection<Long> lessonIds) {
        List<OrgClassLesson> lessons = this.orgClassLessonDao.getByIds(lessonIds);
        return BaseUtils.listToMap(lessons, "id");
    }

    /**
     * Builds the join preview from two sides. The class side lists, for each class course that has
     * slots, every slot with a status computed from its scheduled lesson times. The enrollment
     * side lists, per enrolled course and sub type, how many lessons the student has left. Both
     * course maps must be non-empty, and every course the student holds lessons in must also have
     * course detail rows; otherwise the join is refused as a mismatch.
     */
    JoinClassResp doJoin(Class clazz, IdAndNameDto student) throws JsonParseException, JsonMappingException, IOException {
        final Long classId = clazz.getId();
        JoinClassResp result = new JoinClassResp();
        //封装班级的基本信息
        result.setClazz(this.getClazz(clazz));
        result.setStudent(this.getStudent(student.getId()));
        List<JoinClassCourseResp> courseResps = Lists.newArrayList();
        List<JoinClassCourseResp> classCourseResps = Lists.newArrayList();
        List<ClassCourse> classCourses = this.classCourseDao.getClassCourseByClassId(classId);
        Set<Long> courseIds = BaseUtils.getPropertiesList(classCourses, "courseId");
        //缓存课程下面的单项
        //<课程id,<课程下面细分的单项id,单项下面的课时数>>
        final Map<Long, Map<Long, Integer>> classCourseCache = this.getAndCacheCourseDetail(courseIds);
        //<课程id,<课程下面细分的单项id,单项下面的课时列表>>
        final Map<Long, Map<Long, List<EnrollStudentLesson>>> enrollCourseCache = this.getAndCacheEnrollStudentLesson(student.getId(), courseIds);
        // Example: class courses A and B both have detail rows and the student holds lessons only
        // in A, so {A, B} contains {A} and the preview goes ahead. With no lessons at all, the
        // enrollment map is empty and the join fails.
        if (!enrollCourseCache.isEmpty() && !classCourseCache.isEmpty() && classCourseCache.keySet().size() > 0
                && enrollCourseCache.keySet().size() > 0 && (classCourseCache.keySet().containsAll(enrollCourseCache.keySet()))) {
            Date now = new Date();
            //设置班级设置课程基本信息
            for (ClassCourse classCourse : classCourses) {
                Long courseId = classCourse.getCourseId();
                JoinClassCourseResp classCourseResp = null;
                List<ClassCourseDetail> classCourseDetails = this.classCourseDetailDao.getClassCourseDetailByClassId(classId, courseId);
                if (CollectionUtils.isNotEmpty(classCourseDetails)) {
                    // The lesson ids can include 0 for unscheduled slots. Those have no lesson
                    // row, so the status check below leaves them unscheduled.
                    final Set<Long> lessonIds = BaseUtils.getPropertiesList(classCourseDetails, "lessonId");
                    //缓存课程的排课信息
                    final Map<Long, OrgClassLesson> lessonCache = this.getAndCacheClassCourseDetailLesson(lessonIds);
                    classCourseResp = new JoinClassCourseResp();
                    classCourseResp.setCourseId(courseId);
                    classCourseResp.setCourseName(classCourse.getCourseName());
                    List<EnrollStudentLessonResp> detailLessons = Lists.newArrayList();
                    EnrollStudentLessonResp detailLesson = null;
                    for (ClassCourseDetail clssCourseDetail : classCourseDetails) {
                        Long lessonId = clssCourseDetail.getLessonId();
                        detailLesson = new EnrollStudentLessonResp();
                        // Copies the slot's same-named properties. The index then comes from the
                        // slot's number, and the copied status is replaced by the one computed
                        // below.
                        BeanUtils.copyProperties(clssCourseDetail, detailLesson);
                        detailLesson.setIndex(clssCourseDetail.getNumber());

                        //计算课程状态
                        int lessonStatus = LessonStatus.UN_SCHEDULE.getStatus();
                        // Without a positive lesson id that was actually loaded, the slot stays
                        // unscheduled. Otherwise the current time decides: after the end means
                        // finished, before the start means not started, and strictly between means
                        // ongoing. A time exactly equal to the start or the end matches none of
                        // these and keeps the unscheduled value.
                        if (lessonId != null && lessonId > 0 && lessonCache.containsKey(lessonId) && lessonCache.containsKey(lessonId)) {
                            OrgClassLesson classLesson = lessonCache.get(lessonId);
                            Date startTime = classLesson.getStartTime();
                            Date endTime = classLesson.getEndTime();
                            if (now.after(endTime)) {
                                lessonStatus = LessonStatus.FINISHED.getStatus();
                            } else if (now.before(startTime)) {
                                lessonStatus = LessonStatus.UN_START.getStatus();
                            } else if (now.after(startTime) && now.before(endTime)) {
                                lessonStatus = LessonStatus.ONGOING.getStatus();
                            }
                        }
                        detailLesson.setLessonStatus(lessonStatus);
                        detailLessons.add(detailLesson);
                    }
                    classCourseResp.setLessons(detailLessons);
                    // Class entries carry slots but no sub types, while the enrollment entries
                    // below carry sub types but no lessons. Both lists are set to empty rather
                    // than left null.
                    classCourseResp.setSubTypes(Lists.newArrayList());
                    classCourseResps.add(classCourseResp);
                }
            }
            JoinClassCourseResp courseResp = null;
            // Enrollment side, one entry per enrolled course. Each sub type reports how many
            // lessons are left; four lessons in sub type S give leftLessons 4. The course name
            // comes from the first lesson found, because the nested map has no separate name.
            for (Long courseId : enrollCourseCache.keySet()) {
                courseResp = new JoinClassCourseResp();
                courseResp.setCourseId(courseId);
                Map<Long, List<EnrollStudentLesson>> subCache = enrollCourseCache.get(courseId);
                List<JoinClassSubTypeResp> subTypes = Lists.newArrayList();
                JoinClassSubTypeResp subTypeResp = null;
                for (Long subTypeId : subCache.keySet()) {
                    List<EnrollStudentLesson> lessons = subCache.get(subTypeId);
                    EnrollStudentLesson lesson = lessons.get(0);
                    if (StringUtils.isBlank(courseResp.getCourseName())) {
                        courseResp.setCourseName(lesson.getCourseName());
                    }
                    subTypeResp = new JoinClassSubTypeResp();
                    subTypeResp.setLeftLessons(lessons.size());
                    subTypeResp.setSubTypeId(lessons.get(0).getSubTypeId());
                    subTypeResp.setSubTypeName(lessons.get(0).getSubTypeName());
                    subTypes.add(subTypeResp);
                }
                courseResp.setLessons(Lists.newArrayList());
                courseResp.setSubTypes(subTypes);
                courseResps.add(courseResp);
            }
            result.setClassCourses(classCourseResps);
            result.setEnrollCoruses(courseResps);
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员报名课程与班级课程不匹配，无法进入班级");
        }
        return result;
    }

    Map<Long, OrgClassLesson> getAndCacheLesson(Collection<Long> lessonIds) {
        List<OrgClassLesson> lessons = this.orgClassLessonDao.getByIds(lessonIds);
        return BaseUtils.listToMap(lessons, "id");
    }

    /**
     * Packs the class id, name and code, with the code passed as the third constructor argument.
     */
    IdAndNameRemarkDto getClazz(final Class clazz) {
        return new IdAndNameRemarkDto(clazz.getId(), clazz.getName(), clazz.getCode());
    }

    /**
     * Loads only the id, name and mobile columns of the student for the preview header.
     */
    IdAndNameAndMobileDto getStudent(final Long studentId) {
        Student student = this.studentDao.getById(studentId, "id", "name", "mobile");
        IdAndNameAndMobileDto info = new IdAndNameAndMobileDto(student.getId(), student.getName(), student.getMobile());
        info.setGender(student.getGender());
        return info;
    }

    /**
     * Reduces each course's detail rows to a map from sub type id to lesson amount. Two details
     * with the same sub type would leave the later amount in place. Courses without details are
     * absent, and doJoin uses the key set to judge which courses a student may bring.
     */
    Map<Long, Map<Long, Integer>> getAndCacheCourseDetail(Set<Long> courseIds) {
        Map<Long, List<CourseDetail>> map = this.courseDetailDao.getCourseDetailByCourseId(courseIds);
        Map<Long, Map<Long, Integer>> cache = Maps.newHashMap();
        if (!map.isEmpty()) {
            for (Long courseId : map.keySet()) {
                List<CourseDetail> details = map.get(courseId);
                Map<Long, Integer> subCache = Maps.newHashMap();
                for (CourseDetail detail : details) {
                    subCache.put(detail.getSubTypeId(), detail.getAmount());
                }
                cache.put(courseId, subCache);
            }
        }
        return cache;
    }

    String sortCourseIds(Collection<Long> courseIds) {
        List<Long> ids = Lists.newArrayList(courseIds);
        Collections.sort(ids);
        return BaseUtils.listToStr(ids, ",");
    }

    /**
     * Moves a class to the ready-for-scheduling status. For ONEvN and ONEvG classes, the count of
     * normal and inserted students must reach BizConf.MIN_STUDENT_COUNT_BEFORE_SCHEDULE. A new
     * class code is then generated and stored together with the apply and update times. Other
     * class types get only the status change, and an unknown id does nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void applySchdule(Long id) {
        Class clazz = this.classDao.getById(id);
        Date now = new Date();
        if (clazz != null) {
            if (clazz.getClassType() == CourseType.ONEvN.getType() || clazz.getClassType() == CourseType.ONEvG.getType()) {
                int count = this.enrollStudentLessonDao.getStudentCountByClassId(id, Sets.newHashSet(JoinLessonType.NORMAL.getStatus(),
                        JoinLessonType.INSERT.getStatus()));
                if (count < BizConf.MIN_STUDENT_COUNT_BEFORE_SCHEDULE) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班课申请排课条件：班级中学员人数不能少于【3】人");
                }
                // Generated on each application, so a class that applies again gets a fresh code
                // that replaces the stored one.
                String code = this.generateClassNum(clazz.getClassType());
                clazz.setStatus(ClassStatus.READY_SCHEDULE.getStatus());
                clazz.setApplyScheduleTime(now);
                clazz.setUpdateTime(now);
                clazz.setCode(code);
                this.classDao.update(clazz, "status", "applyScheduleTime", "updateTime", "code");
            } else {
                // The update still names the apply time, update time and code columns, so those
                // are rewritten with the values the loaded entity already holds.
                clazz.setStatus(ClassStatus.READY_SCHEDULE.getStatus());
                this.classDao.update(clazz, "status", "applyScheduleTime", "updateTime", "code");
            }
        }
    }

    /**
     * Builds a class code from three parts: the first day of the current year formatted as
     * yyyyMMdd, the label of the class type, and the count that classDao.getClassIndex returns for
     * that type since the year began, padded to four digits. A count of 7 makes the code end with
     * the label followed by 0007. Types other than ONEvN, ONEvG and 1v1 are rejected.
     */
    String generateClassNum(int classType) {
        Date firstDayOfYear = BaseUtils.getStartOfYear();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String year = sdf.format(firstDayOfYear);
        Date now = new Date();
        int count = this.classDao.getClassIndex(classType, firstDayOfYear, now);
        String suffix = this.autoComplete("" + count);
        StringBuffer code = new StringBuffer(year);
        switch (CourseType.get(classType)) {
            case ONEvN:
                code.append(CourseType.ONEvN.getLabel()).append(suffix);
                break;
            case ONEvG:
                code.append(CourseType.ONEvG.getLabel()).append(suffix);
                break;
            case ONEvOne:
                code.append(CourseType.ONEvOne.getLabel()).append(suffix);
                break;
            default:
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不支持的班型");
        }
        return code.toString();
    }

    /**
     * Pads the string on the left with zeros to four characters. For example, 7 becomes 0007 and
     * 123 becomes 0123. A string that is already four or more characters long, such as 12345, is
     * returned unchanged rather than cut.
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
     * Deletes a class only while no student lesson rows reference it; the count is requested with
     * no join-type filter. The class row goes first, then course links, school links and lesson
     * slots, all matched by classId, and the transaction rolls them back together if any delete
     * fails. An unknown id is a no-op.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delClass(Long id) {
        Class clazz = this.classDao.getById(id);
        if (clazz != null) {
            int count = this.enrollStudentLessonDao.getStudentCountByClassId(id, null);
            if (count > 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已有学员报名的班级不能删除");
            } else {
                this.classDao.delById(id);
                Map<String, Object> delCondition = Maps.newHashMap();
                delCondition.put("classId", id);
                this.classCourseDao.delByCondition(delCondition);
                this.classSchoolDao.delByCondition(delCondition);
                this.classCourseDetailDao.delByCondition(delCondition);
            }
        }
    }

    /**
     * Returns the id, name and code of classes matching the name. With a status filter, 1v1
     * classes are kept only when the batch count has an entry for them with a non-zero value, so a
     * 1v1 class with no entry or a count of 0 is dropped; other types always pass. Without a
     * status filter, every matched class is returned and no counts are queried.
     */
    @Override
    public List<IdAndNameRemarkDto> fuzzyQuery(String className, Collection<Integer> status) {
        List<Class> classes = this.classDao.fuzzyQuery(className, status);
        List<IdAndNameRemarkDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(classes)) {
            IdAndNameRemarkDto item = null;
            if (CollectionUtils.isNotEmpty(status)) {
                Set<Long> classIds = BaseUtils.getPropertiesList(classes, "id");
                //缓存报名学生数
                Map<Long, Integer> cache = this.enrollCourseDao.batchQueryClassStudentCount(classIds);
                for (Class clazz : classes) {
                    long classId = clazz.getId();
                    //一对一的班级只显示已有学员的
                    if (clazz.getClassType() == CourseType.ONEvOne.getType()) {
                        if (cache.containsKey(classId)) {
                            int studentCount = cache.get(classId);
                            if (studentCount == NumberUtils.INTEGER_ZERO)
                                continue;
                            item = new IdAndNameRemarkDto(clazz.getId(), clazz.getName(), clazz.getCode());
                            result.add(item);

                        }
                    } else {
                        item = new IdAndNameRemarkDto(clazz.getId(), clazz.getName(), clazz.getCode());
                        result.add(item);
                    }
                }
            } else {
                for (Class clazz : classes) {
                    item = new IdAndNameRemarkDto(clazz.getId(), clazz.getName(), clazz.getCode());
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Lists the distinct students of a class, starting from its enroll courses queried with the
     * BizConf.TRUE and BizConf.FALSE flags. Students and their schools are then loaded in two
     * batch queries and turned into list rows.
     */
    @Override
    public List<ClassStudentListDto> getClassStudentList(Long classId, String query, PageDto pageDto) {
        List<ClassStudentListDto> result = Lists.newArrayList();
        List<EnrollCourse> enrollCourses = this.enrollCourseDao.getEnrollCourseByClassId(classId, BizConf.TRUE, BizConf.FALSE);
        if (CollectionUtils.isNotEmpty(enrollCourses)) {
            Set<Long> enrollIds = BaseUtils.getPropertiesList(enrollCourses, "enrollId");
            List<EnrollRecord> records = this.enrollRecordDao.getByIds(enrollIds);
            Set<Long> studentIds = Sets.newHashSet();
            for (EnrollRecord record : records) {
                // A record counts only if it is neither final pay nor invalid. Ids go into a set,
                // so a student with several qualifying records appears once, and a student with
                // one bad record still appears through another qualifying one.
                if (record.getPayType() != PayType.FINAL_PAY.getType() && record.getStatus() != EnrollStatus.INVALID.getStatus())
                    studentIds.add(record.getStudentId());
            }
            if (CollectionUtils.isNotEmpty(studentIds)) {
                List<Student> students = this.studentDao.getByIds(studentIds);
                Map<Long, Student> cache = BaseUtils.listToMap(students, "id");
                Set<Long> schoolIds = BaseUtils.getPropertiesList(students, "schoolId");
                final List<School> schools = this.schoolDao.getByIds(schoolIds, "id", "name");
                final Map<Long, School> schoolCache = BaseUtils.listToMap(schools, "id");
                for (Long studentId : studentIds) {
                    //todo:pagination
                    ClassStudentListDto dto = this.extractAndPackageStudent(studentId, cache, schoolCache);
                    result.add(dto);
                }
            }
        }
        return result;
    }

    /**
     * Counts students with the same enroll-course query and record filter as getClassStudentList,
     * returning the size of the distinct id set. A class without enroll courses yields 0.
     */
    int getClassStudentCount(Long classId) {
        int count = 0;
        List<EnrollCourse> enrollCourses = this.enrollCourseDao.getEnrollCourseByClassId(classId, BizConf.TRUE, BizConf.FALSE);
        if (CollectionUtils.isNotEmpty(enrollCourses)) {
            Set<Long> enrollIds = BaseUtils.getPropertiesList(enrollCourses, "enrollId");
            List<EnrollRecord> records = this.enrollRecordDao.getByIds(enrollIds);
            Set<Long> studentIds = Sets.newHashSet();
            for (EnrollRecord record : records) {
                if (record.getPayType() != PayType.FINAL_PAY.getType() && record.getStatus() != EnrollStatus.INVALID.getStatus())
                    studentIds.add(record.getStudentId());
            }
            count = studentIds.size();
        }
        return count;
    }

    /**
     * Builds one list row from the cached student and school. Gender codes known to GenderType
     * become their label, and any other code becomes the fixed unknown text. A student without a
     * cached school gets an empty school name. The method returns null when the student id is not
     * in the cache.
     */
    ClassStudentListDto extractAndPackageStudent(final Long studentId, final Map<Long, Student> cache, final Map<Long, School> schoolCache) {
        ClassStudentListDto dto = null;
        if (cache.containsKey(studentId)) {
            dto = new ClassStudentListDto();
            Student student = cache.get(studentId);
            int gender = student.getGender();
            if (GenderType.contains(gender)) {
                dto.setGender(GenderType.get(gender).getLabel());
            } else {
                dto.setGender("未知");
            }
            dto.setGrade(student.getGrade());
            dto.setId(student.getId());
            dto.setMobile(student.getMobile());
            dto.setName(student.getName());
            dto.setPurposerCountry(student.getPurposerCountry());
            Long schoolId = student.getSchoolId();
            if (schoolCache.containsKey(schoolId)) {
                dto.setSchoolName(schoolCache.get(schoolId).getName());
            } else {
                dto.setSchoolName("");
            }
            dto.setStudySchool(student.getStudySchool());
        }
        return dto;
    }

    /**
     * Returns the default room, its school and the per-course teacher assignments used to schedule
     * a class. When saved teacher defaults exist, each row's JSON content is parsed back into
     * sub-type items, and blank content gives an empty list. Otherwise a template is built from
     * the class courses, with one item per detail sub type and no teacher set. An unknown class
     * raises a not-found error.
     */
    @Override
    public ClassScheduleRuleDto getClassTeacherScheduleRule(Long classId) throws JsonParseException, JsonMappingException, IOException {
        Class clazz = this.classDao.getById(classId);
        ClassScheduleRuleDto result = null;
        if (clazz != null) {
            List<ClassCourseListDto> dtos = Lists.newArrayList();
            ClassCourseListDto dto = null;
            List<ClassTeacherDefault> defaultTeachers = this.classTeacherDefaultDao.getClassTeacherDefaultList(classId);
            if (CollectionUtils.isNotEmpty(defaultTeachers)) {
                //数据库中已经存在老师的默认数据
                result = new ClassScheduleRuleDto();
                result.setRoomId(clazz.getDefaultRoomId());
                // The school is read from the default room's detail row, so it is set only when a
                // default room is stored.
                if (clazz.getDefaultRoomId() != null) {
                    RoomDetail detail = this.roomDetailDao.getById(clazz.getDefaultRoomId());
                    result.setSchoolId(detail.getSchoolId());
                }
                result.setRemark(clazz.getRemark());
                for (ClassTeacherDefault defaultTeacher : defaultTeachers) {
                    Long courseId = defaultTeacher.getCourseId();
                    dto = new ClassCourseListDto();
                    dto.setId(defaultTeacher.getId());
                    dto.setCourseId(courseId);
                    dto.setCourseName(defaultTeacher.getCourseName());
                    String content = defaultTeacher.getContent();
                    List<CourseSubTypeDto> items = Lists.newArrayList();
                    if (StringUtils.isNotBlank(content)) {
                        items = JacksonUtil.str2List(content, CourseSubTypeDto.class);
                    }
                    dto.setItems(items);
                    dtos.add(dto);
                }
                result.setDefaultTeachers(dtos);
            } else {
                //数据库不存在老师默认数据
                List<ClassCourse> courses = this.classCourseDao.getClassCourseByClassId(classId);
                List<ClassCourseListDto> subList = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(courses)) {
                    result = new ClassScheduleRuleDto();
                    result.setRoomId(clazz.getDefaultRoomId());
                    Long defaultRoomId = clazz.getDefaultRoomId();
                    if (defaultRoomId != null) {
                        RoomDetail detail = this.roomDetailDao.getById(clazz.getDefaultRoomId());
                        result.setSchoolId(detail.getSchoolId());
                    } else {
                        result.setSchoolId(null);
                    }
                    Set<Long> courseIds = BaseUtils.getPropertiesList(courses, "courseId");
                    final Map<Long, Course> courseCache = this.getAndCacheCourse(courseIds);
                    final Map<Long, List<CourseDetail>> detailCache = this.courseDetailDao.getCourseDetailByCourseId(courseIds);
                    for (ClassCourse classCourse : courses) {
                        Long courseId = classCourse.getCourseId();
                        // Courses whose course row or detail rows are missing are skipped, so they
                        // do not fail the whole template.
                        if (courseCache.containsKey(courseId) && detailCache.containsKey(courseId)) {
                            dto = new ClassCourseListDto();
                            Course course = courseCache.get(courseId);
                            dto.setCourseId(courseId);
                            dto.setCourseName(course.getName());
                        } else {
                            continue;
                        }
                        List<CourseSubTypeDto> items = Lists.newArrayList();
                        List<CourseDetail> details = detailCache.get(courseId);
                        for (CourseDetail dt : details) {
                            CourseSubTypeDto item = new CourseSubTypeDto();
                            item.setSubTypeId(dt.getSubTypeId());
                            item.setSubTypeName(dt.getSubTypeName());
                            item.setTeacherId(null);
                            items.add(item);
                        }
                        dto.setItems(items);
                        subList.add(dto);
                    }
                    result.setDefaultTeachers(subList);
                }
            }
            result.setClassName(clazz.getName());
            result.setClassId(clazz.getId());
            return result;
        }
        throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "班级不存在或已被删除");
    }

    CourseSubTypeDto getSubTypeDto(final Long subTypeId, final Long teacherId, Map<Long, CourseSubType> subTypeCache) {
        if (subTypeCache.containsKey(subTypeId)) {
            CourseSubTypeDto item = new CourseSubTypeDto();
            CourseSubType subType = subTypeCache.get(subTypeId);
            item.setSubTypeId(subType.getId());
            item.setSubTypeName(subType.getName());
            item.setTeacherId(teacherId);
            return item;
        }
        return null;
    }

    /**
     * Loads only the id and name of the courses and keys them by id. No results give an empty map,
     * so callers can test containsKey without a null check.
     */
    Map<Long, Course> getAndCacheCourse(Collection<Long> courseIds) {
        List<Course> courses = this.courseDao.getByIds(courseIds, "id", "name");
        Map<Long, Course> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(courses)) {
            cache = BaseUtils.listToMap(courses, "id");
        }
        return cache;
    }

    Map<Long, CourseSubType> getAndCacheSubType(Collection<Long> subTypeIds) {
        List<CourseSubType> subTypes = this.courseSubTypeDao.getByIds(subTypeIds, "id", "name");
        Map<Long, CourseSubType> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(subTypes)) {
            cache = BaseUtils.listToMap(subTypes, "id");
        }
        return cache;
    }

    Map<Long, User> getAndCacheTeacher(Collection<Long> teacherIds) {
        List<User> users = this.userDao.getByIds(teacherIds, "id", "name");
        Map<Long, User> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(users)) {
            cache = BaseUtils.listToMap(users, "id");
        }
        return cache;
    }

    /**
     * Removes a student from every course they have locked into the class. The class's student
     * count is read before anything changes, so the check at the end can tell whether this student
     * was the only one. The lesson rows to release are listed first, and the DAO's quitClass must
     * report the same number of rows. The enroll courses are then unlocked, a quit record is
     * written for each, and a count of 1 cancels the class schedule through quitAfter.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void quitClass(Long studentId, Long classId) {
        log.info("quitClass.studentId:{}, classId:{}", studentId, classId);

        Map<Long, Integer> studentCountCache = this.enrollCourseDao.batchQueryClassStudentCount(Sets.newHashSet(classId));
        int studentCount = 0;
        // A missing or non-positive count stays 0, which never triggers the cleanup for the last
        // student.
        if (studentCountCache.containsKey(classId) && studentCountCache.get(classId) > 0) {
            studentCount = studentCountCache.get(classId);
        }

        List<LockCourseListDto> result = this.enrollRecordDao.getStudentLockedEnrollCourse(studentId, classId);
        if (CollectionUtils.isNotEmpty(result)) {
            List<EnrollStudentLesson> studentLessons = this.enrollStudentLessonDao.getClassStudentLesson(studentId, classId, Sets.newHashSet(StudentLessonStatus.LOCK.getStatus(), StudentLessonStatus.UN_LOCK.getStatus()));
            log.info("quit class lessons:{}", studentLessons);
            //学员退出班级中所有未消耗课程
            final int quitLessons = this.enrollStudentLessonDao.quitClass(classId, studentId);
            // Example: three lessons are listed but only two are released. This throws, and the
            // rollback undoes the two releases and everything else written so far.
            if (quitLessons != studentLessons.size()) {
                log.warn("expected quit expected lesson:{}, actually lesson:{}", quitLessons, studentLessons.size());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "预期退出课次【" + studentLessons.size() + "】，实际只有【" + quitLessons + "】课次可退，请联系系统管理员:10000000000");
            }
            // The enroll courses are loaded before the unlocking update, and that update goes
            // through a parameter map. These objects therefore still carry the old lockClassId
            // that saveQuitClassRecord needs to write its records.
            List<EnrollCourse> courses = this.enrollCourseDao.getByIds(BaseUtils.getPropertiesList(result, "enrollCourseId"));
            if (CollectionUtils.isNotEmpty(courses)) {
                Set<Long> enrollCourseIds = BaseUtils.getPropertiesList(courses, "id");
                Map<String, Object> params = Maps.newHashMap();
                // The id entry holds the whole set of enroll course ids, so a single update call
                // unlocks them and resets lockClassId to 0.
                params.put("id", enrollCourseIds);
                params.put("isLock", BizConf.FALSE);
                params.put("lockClassId", NumberUtils.INTEGER_ZERO);
                this.enrollCourseDao.update(params, "isLock", "lockClassId");
                this.saveQuitClassRecord(courses, studentId);
            }
            if (studentCount == NumberUtils.INTEGER_ONE) {
                this.quitAfter(studentLessons);
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员还未进入班级，不能退班");
        }
    }

    /**
     * A narrower quit for one enrollment and course of the student. The locked enroll courses are
     * filtered down to the given pair, and if none remain the student is reported as not in the
     * class. Lessons still held are released and checked as in the class-wide quit. If no lessons
     * are left, only the enroll course lock is removed and the quit is recorded.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void quitClass(Long studentId, Long classId, Long enrollId, Long courseId) {
        log.info("quitClass.studentId:{}, classId:{}, enrollId:{}, courseId:{}", studentId, classId, enrollId, courseId);

        Map<Long, Integer> studentCountCache = this.enrollCourseDao.batchQueryClassStudentCount(Sets.newHashSet(classId));
        int studentCount = 0;
        if (studentCountCache.containsKey(classId) && studentCountCache.get(classId) > 0) {
            studentCount = studentCountCache.get(classId);
        }

        List<LockCourseListDto> result = this.enrollRecordDao.getStudentLockedEnrollCourse(studentId, classId);
        // Keeps only the entries matching both ids, compared with equals so boxed Long values
        // compare by value.
        result.removeIf(locked -> !locked.getEnrollId().equals(enrollId) || !locked.getCourseId().equals(courseId));
        if (CollectionUtils.isNotEmpty(result)) {
            List<EnrollStudentLesson> studentLessons = this.enrollStudentLessonDao.getClassStudentLesson(studentId, classId, enrollId, courseId,
                    Sets.newHashSet(StudentLessonStatus.LOCK.getStatus(), StudentLessonStatus.UN_LOCK.getStatus()));
            if (CollectionUtils.isNotEmpty(studentLessons)) {
                log.info("quit class lessons:{}", studentLessons);
                //学员退出班级中所有未消耗课程
                final int quitLessons = this.enrollStudentLessonDao.quitClass(classId, studentId, enrollId, courseId);
                if (quitLessons != studentLessons.size()) {
                    log.warn("expected quit expected lesson:{}, actually lesson:{}", quitLessons, studentLessons.size());
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "预期退出课次【" + studentLessons.size() + "】，实际只有【" + quitLessons + "】课次可退，请联系系统管理员:10000000000");
                }
                List<EnrollCourse> courses = this.enrollCourseDao.getByIds(BaseUtils.getPropertiesList(result, "enrollCourseId"));
                if (CollectionUtils.isNotEmpty(courses)) {
                    Set<Long> enrollCourseIds = BaseUtils.getPropertiesList(courses, "id");
                    Map<String, Object> params = Maps.newHashMap();
                    params.put("id", enrollCourseIds);
                    params.put("isLock", BizConf.FALSE);
                    params.put("lockClassId", NumberUtils.INTEGER_ZERO);
                    this.enrollCourseDao.update(params, "isLock", "lockClassId");
                    this.saveQuitClassRecord(courses, studentId);
                }
                // As in the class-wide quit, the slots' schedule is torn down only when the count
                // read at the start was exactly 1.
                if (studentCount == NumberUtils.INTEGER_ONE) {
                    this.quitAfter(studentLessons);
                }
            } else {  //学员已无可退课次，直接解锁报名课程
                Set<Long> enrollCourseIds = BaseUtils.getPropertiesList(result, "enrollCourseId");
                List<EnrollCourse> courses = this.enrollCourseDao.getByIds(enrollCourseIds);
                Map<String, Object> params = Maps.newHashMap();
                params.put("id", enrollCourseIds);
                params.put("isLock", BizConf.FALSE);
                params.put("lockClassId", NumberUtils.INTEGER_ZERO);
                this.enrollCourseDao.update(params, "isLock", "lockClassId");
                this.saveQuitClassRecord(courses, studentId);
            }

        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员还未进入班级，不能退班");
        }
    }

    /**
     * Cancels scheduling for the slots that the given lessons were attached to. It maps lessons to
     * slot ids and slots to lesson ids, then deletes those scheduled lessons and the
     * teacher-lesson rows referencing them. Finally it hands the slots to clearRelateFromLesson.
     * Each stage runs only when the previous one produced something, so lessons without slots
     * cause no deletes.
     */
    void quitAfter(List<EnrollStudentLesson> studentLessons) {
        final Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(studentLessons, "classCourseDetailId");
        //班级课程
        if (CollectionUtils.isNotEmpty(classCourseDetailIds)) {
            List<ClassCourseDetail> details = this.classCourseDetailDao.getByIds(classCourseDetailIds);
            if (CollectionUtils.isNotEmpty(details)) {
                Set<Long> lessonIds = BaseUtils.getPropertiesList(details, "lessonId");
                if (CollectionUtils.isNotEmpty(lessonIds)) {
                    //取消班级排课
                    this.orgClassLessonDao.delByIds(lessonIds);
                    //教师取消锁定
                    Map<String, Object> delCondition = Maps.newHashMap();
                    delCondition.put("lessonId", lessonIds);
                    this.orgTeacherLessonDao.delByCondition(delCondition);
                    //重置班级课程数据
                    this.classCourseDetailDao.clearRelateFromLesson(details);
                }
            }
        }
    }

    /**
     * Returns one class with its courses, schools and student count, or throws not-found. The
     * count comes from getClassStudentCount, which counts distinct students over filtered enroll
     * records. searchClass instead uses the enroll course DAO's batch count, so the two screens
     * compute counts with different queries.
     */
    @Override
    public ClassListDto getClassDetail(Long id) {
        com.ixtavan.wedo.dal.edu.po.Class clazz = this.classDao.getById(id);
        if (clazz != null) {
            ClassListDto result = ClassListDto.convertToDto(clazz);
            List<IdAndNameDto> courses = this.getClassCourse(id);
            Map<Long, Collection<IdAndNameDto>> cache = this.classSchoolDao.getClassesSchools(Sets.newHashSet(id));
            if (cache.containsKey(id)) {
                result.setSchools(cache.get(id));
            } else {
                result.setSchools(Collections.emptyList());
            }
            int studentCount = this.getClassStudentCount(id);
            result.setStudentCount(studentCount);

            result.setCourses(courses);
            return result;
        } else {
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "班级不存在或已被删除");
        }
    }

    /**
     * Turns the class's course links into id and name pairs, using the names stored on the links.
     * No links give an empty list.
     */
    List<IdAndNameDto> getClassCourse(Long classId) {
        final List<ClassCourse> classCourses = this.classCourseDao.getClassCourseByClassId(classId);
        List<IdAndNameDto> courses = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(classCourses)) {
            for (ClassCourse course : classCourses) {
                IdAndNameDto item = new IdAndNameDto(course.getCourseId(), course.getCourseName());
                courses.add(item);
            }
        }
        return courses;
    }

    /**
     * Stores the class's default room and, when they are given, its per-course default teachers. A
     * null room id is written as null. A null or empty teacher list keeps the saved defaults
     * instead of deleting them. An unknown class id raises an error.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveScheduleRule(ClassScheduleRuleDto params) {
        Long classId = params.getClassId();
        Class clazz = this.classDao.getById(classId);
        if (clazz != null) {
            clazz.setUpdateTime(new Date());
            clazz.setDefaultRoomId(params.getRoomId());
            this.classDao.update(clazz, "defaultRoomId", "updateTime");

            List<ClassCourseListDto> details = params.getDefaultTeachers();

            if (CollectionUtils.isNotEmpty(details)) {
                this.delAndSave(classId, details);
            }
            return;
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级不存在或已被删除");
        }
    }

    /**
     * Replaces all default teacher rows of the class with one row per course in the request. Each
     * course's sub-type items get teacher names from one lookup per course, with an empty name for
     * a missing or unknown teacher id. The items are then stored as a JSON string in the content
     * column. A course without items gets empty content, which getClassTeacherScheduleRule reads
     * back as an empty list.
     */
    void delAndSave(Long classId, List<ClassCourseListDto> details) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("classId", classId);
        this.classTeacherDefaultDao.delByCondition(params);
        List<ClassTeacherDefault> teacherDefaults = Lists.newArrayList();
        ClassTeacherDefault teacherDefault = null;
        Date now = new Date();
        for (ClassCourseListDto detail : details) {
            teacherDefault = new ClassTeacherDefault();
            teacherDefault.setClassId(classId);
            teacherDefault.setCourseId(detail.getCourseId());
            teacherDefault.setCourseName(detail.getCourseName());
            teacherDefault.setCreateTime(now);
            teacherDefault.setUpdateTime(now);
            List<CourseSubTypeDto> items = detail.getItems();
            if (CollectionUtils.isNotEmpty(items)) {
                Set<Long> teacherIds = BaseUtils.getPropertiesList(items, "teacherId");
                if (CollectionUtils.isNotEmpty(teacherIds)) {
                    List<User> teachers = this.userDao.getByIds(teacherIds, "id", "name");
                    // Teacher ids are collected in a set, so a teacher assigned to several sub
                    // types of one course is fetched once.
                    Map<Long, User> cache = BaseUtils.listToMap(teachers, "id");
                    //批量填充老师名称
                    for (CourseSubTypeDto item : items) {
                        Long teacherId = item.getTeacherId();
                        if (teacherId != null && cache.containsKey(teacherId)) {
                            item.setTeacherName(cache.get(teacherId).getName());
                        } else {
                            item.setTeacherName("");
                        }
                    }
                    teacherDefault.setContent(JacksonUtil.obj2Str(items));
                }
            } else {
                teacherDefault.setContent("");
            }
            teacherDefaults.add(teacherDefault);
        }
        this.classTeacherDefaultDao.saveAll(teacherDefaults);
    }

    /**
     * Commits a join chosen from the joinClass preview. joinBefore repeats the class checks. The
     * chosen slots of each requested course are then grouped by sub type, and any consumed slot
     * aborts the join. For each sub type, the student's lessons queried with BizConf.FALSE are
     * fetched and paired one to one, in list order, with the chosen slots, which marks them locked
     * normal joins. Writes happen only after every course has passed, and the affected enroll
     * courses are then locked to the class.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void joinConfirm(JoinClassReq params) {
        final Class clazz = this.classDao.getById(params.getClassId());
        Date now = new Date();
        List<EnrollStudentLesson> updateLessons = Lists.newArrayList();
        //课程进入班级，对应关联的报名记录需要进行锁定
        Map<Long, Set<Long>> enrollCourseCache = Maps.newHashMap();
        Student student = this.studentDao.getById(params.getStudentId());
        IdAndNameDto info = new IdAndNameDto(student.getId(), student.getName());
        this.joinBefore(clazz, info);
        for (JoinClassEnrollLessonReq course : params.getCourseLessons()) {
            Collection<Long> classCourseDetailsIds = course.getClassCourseDetailIds();
            List<ClassCourseDetail> classCourseDetails = this.classCourseDetailDao.getByIds(classCourseDetailsIds);
            if (CollectionUtils.isNotEmpty(classCourseDetails)) {
                // Groups the chosen slots by sub type, so each group can be matched against the
                // student's lessons of that sub type.
                Map<Long, List<ClassCourseDetail>> cache = Maps.newHashMap();
                for (ClassCourseDetail lesson : classCourseDetails) {
                    Long subTypeId = lesson.getSubTypeId();
                    if (lesson.getLessonStatus() == LessonStatus.CONSUMED.getStatus()) {
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课程【" + lesson.getCourseName() + "】单项【" + lesson.getSubTypeName() + "】第【"
                                + lesson.getNumber() + "】节课已经课消,不能选择");
                    }
                    if (cache.containsKey(subTypeId)) {
                        cache.get(subTypeId).add(lesson);
                    } else {
                        List<ClassCourseDetail> subList = Lists.newArrayList(lesson);
                        cache.put(subTypeId, subList);
                    }
                }
                PageDto pageDto = null;
                for (Long subTypeId : cache.keySet()) {
                    List<ClassCourseDetail> details = cache.get(subTypeId);
                    pageDto = new PageDto();
                    // The page size ends up equal to the number of chosen slots, so at most that
                    // many lessons return. With 3 slots chosen and 5 lessons available, 3 come
                    // back and are paired with slots 0, 1 and 2. With only 2 available, the sizes
                    // differ and the join is refused.
                    pageDto.setPageSize(1);
                    pageDto.setPageSize(details.size());
                    List<EnrollStudentLesson> studentLessons = this.enrollStudentLessonDao.getStudentLessonsByParams(params.getStudentId(), course.getCourseId(),
                            subTypeId, BizConf.FALSE, pageDto);
                    // A sub type that returns no lessons is passed over without an error and adds
                    // nothing to the update.
                    if (CollectionUtils.isNotEmpty(studentLessons)) {
                        if (studentLessons.size() == details.size()) {
                            int index = 0;
                            for (EnrollStudentLesson studentLesson : studentLessons) {
                                ClassCourseDetail detail = details.get(index);
                                studentLesson.setClassCourseDetailId(detail.getId());
                                studentLesson.setStatus(StudentLessonStatus.LOCK.getStatus());
                                studentLesson.setClassId(clazz.getId());
                                studentLesson.setClassName(clazz.getName());
                                studentLesson.setJoinTime(now);
                                studentLesson.setJoinType(JoinLessonType.NORMAL.getStatus());
                                updateLessons.add(studentLesson);
                                // Collects enroll ids with their course ids, so each enroll course
                                // is locked once even when several of its lessons join.
                                long enrollId = studentLesson.getEnrollId();
                                long courseId = studentLesson.getCourseId();
                                if (enrollCourseCache.containsKey(enrollId)) {
                                    enrollCourseCache.get(enrollId).add(courseId);
                                } else {
                                    enrollCourseCache.put(enrollId, Sets.newHashSet(courseId));
                                }
                                index++;
                            }
                        } else {
                            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单项【" + details.get(0).getSubTypeName() + "】预期有【" + details.size() + "】节课进入班级，学生剩余课节【"
                                    + studentLessons.size() + "】,请重新选择");
                        }
                    }
                }
            }
        }
        // If nothing was paired, for instance because every chosen sub type returned no lessons,
        // the join ends in an error and nothing is written.
        if (CollectionUtils.isNotEmpty(updateLessons)) {
            /**
             * 1、更新对应的enroll_student_lesson表，报名与课程关联数据
             * 2、更新enroll_course表中报名课程关联数据
             */
            //更新学生锁定课程信息
            this.enrollStudentLessonDao.lockEnrollStudentLessons(updateLessons);

            //锁定学生报名课程信息
            this.lockEnrollCourse(enrollCourseCache, params.getClassId(), params.getStudentId());

        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有课节进入班级");
        }
    }

    /**
     * For each enrollment, writes one JOIN_CLASS student record per joined course, using the
     * enroll course found by enrollment and course id and a lesson count of 0. It then sets
     * lockClassId and the lock flag with one update whose courseId entry is the set of course ids.
     */
    void lockEnrollCourse(Map<Long, Set<Long>> enrollCourseCache, Long classId, long studentId) {
        if (!enrollCourseCache.isEmpty()) {
            Map<String, Object> params = null;
            long enrollId, courseId;

            EnrollCourse enrollCourse;
            for (Long l : enrollCourseCache.keySet()) {
                enrollId = l;
                Set<Long> courseIds = enrollCourseCache.get(enrollId);
                params = Maps.newHashMap();
                params.put("enrollId", enrollId);
                params.put("courseId", courseIds);
                params.put("lockClassId", classId);
                params.put("isLock", BizConf.TRUE);
                for (Long cId : courseIds) {
                    courseId = cId;
                    enrollCourse = this.enrollCourseDao.getEnrollCourse(enrollId, courseId);
                    this.saveClassStudentRecord(classId, Sets.newHashSet(studentId), 0, ClassStudentRecordType.JOIN_CLASS.getType(), enrollCourse.getId());
                }
                this.enrollCourseDao.update(params, "lockClassId", "isLock");
            }
        }
    }

    /**
     * Lists the slots of a class course that are unscheduled or not yet started and still have
     * room. A positive subTypeId is first replaced by the sub type of the lesson it identifies;
     * null or non-positive values pass through unchanged. A slot is offered only if its current
     * student count plus one fits the class limit: with a limit of 10, a slot with 9 students is
     * listed and one with 10 is not.
     */
    @Override
    public List<EnrollStudentLessonResp> getClassLessons(Long classId, Long courseId, Long subTypeId) {
        List<EnrollStudentLessonResp> result = Lists.newArrayList();
        final Class clazz = this.classDao.getById(classId);

        if (clazz != null) {

            EnrollStudentLessonResp item = null;
            //subTypeId 为 enrollstudent的id
            if (subTypeId != null && subTypeId > 0) {
                EnrollStudentLesson studentLesson = this.enrollStudentLessonDao.getById(subTypeId);
                subTypeId = studentLesson.getSubTypeId();
            }

            List<ClassCourseDetail> details = this.classCourseDetailDao.getClassCourseDetailBySubTypeId(classId, courseId, subTypeId,
                    Sets.newHashSet(LessonStatus.UN_SCHEDULE.getStatus(), LessonStatus.UN_START.getStatus()));

            if (CollectionUtils.isNotEmpty(details)) {
                Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(details, "id");
                Map<Long, Integer> cache = this.getAndCacheClassCourseDetail(classCourseDetailIds);
                for (ClassCourseDetail detail : details) {
                    //过滤已满员的课节
                    Long id = detail.getId();
                    int studentCount = 0;
                    if (cache.containsKey(id)) {
                        studentCount = cache.get(id);
                    }
                    if ((studentCount + 1) <= clazz.getCountLimit()) {
                        item = new EnrollStudentLessonResp();
                        BeanUtils.copyProperties(detail, item);
                        item.setIndex(detail.getNumber());
                        result.add(item);
                    }
                }
            }
            return result;
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级不存在或已被删除");
        }
    }

    /**
     * Offers classes that still have unscheduled or not-started slots, optionally limited to one
     * course and filtered by name. The slots supply the candidate class ids, classDao narrows them
     * by the query, and 1v1, locked and unscheduled classes are dropped. An unknown course id is
     * an error, while no matching slots or classes give an empty list.
     */
    @Override
    public List<IdAndNameDto> getCoursesForOption(Long courseId, String query) {
        List<IdAndNameDto> result = Lists.newArrayList();
        List<ClassCourseDetail> details = Lists.newArrayList();

        //查询课程下满足条件的所有classCourseDetail实例
        if (courseId == null) {
            //courseId为空，则根据条件查出所有class course detail
            details = this.classCourseDetailDao.getClassIdsByStatuses(Sets.newHashSet(LessonStatus.UN_SCHEDULE.getStatus(),
                    LessonStatus.UN_START.getStatus()));
        } else {
            Course course = this.courseDao.getById(courseId);
            if (course != null) {
                //根据courseId查出满足条件的class course detail
                details = this.classCourseDetailDao.getClassCourseDetailByCourseId(courseId,
                        Sets.newHashSet(LessonStatus.UN_SCHEDULE.getStatus(), LessonStatus.UN_START.getStatus()));
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课程不存在或已被删除");
            }
        }
        if (CollectionUtils.isEmpty(details)) {
            return result;
        }
        //获取所有的classId
        Set<Long> classIds = BaseUtils.getPropertiesList(details, "classId");

        final List<com.ixtavan.wedo.dal.edu.po.Class> classList = this.classDao.getClassInfosByName(query, classIds);
        if (CollectionUtils.isEmpty(classList)) {
            return result;
        }
        for (com.ixtavan.wedo.dal.edu.po.Class clazz : classList) {

            // 过滤一对一的、锁定的和未排课的班级
            if (!(clazz.getClassType() == CourseType.ONEvOne.getType() || clazz.getStatus() == ClassStatus.LOCKED.getStatus()
                    || clazz.getStatus() == ClassStatus.UN_SCHEDULE.getStatus())) {
                IdAndNameDto dto = new IdAndNameDto();
                dto.setId(clazz.getId());
                dto.setName(clazz.getName());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Maps each slot id to the number of student lessons counted for it by enrollStudentLessonDao.
     * getClassLessons treats slots missing from the map as having 0 students.
     */
    Map<Long, Integer> getAndCacheClassCourseDetail(Collection<Long> classCourseDetailIds) {
        return this.enrollStudentLessonDao.getEnrollStudentCount(classCourseDetailIds);
    }

    /**
     * Places one enrolled lesson into one class slot. insertBefore checks the slot's capacity
     * first. The slot must then be unscheduled or not yet started, and the lesson's enroll course
     * must exist and must not be refunded. If that enroll course is already locked to a class, the
     * lesson joins as a make-up with record type INSERT_LESSON. Otherwise it joins as an
     * insertion, and checkAndLockEnrollCourse locks the enroll course to this class. A missing
     * lesson or slot makes the call do nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void insertClass(Long enrollLessonId, Long classCourseDetailId) {
        EnrollStudentLesson studentLesson = this.enrollStudentLessonDao.getById(enrollLessonId);
        ClassCourseDetail classCourseDetail = this.classCourseDetailDao.getById(classCourseDetailId);
        if (studentLesson != null && classCourseDetail != null) {
            final int status = classCourseDetail.getLessonStatus();
            final Class clazz = this.classDao.getById(classCourseDetail.getClassId());
            this.insertBefore(clazz, classCourseDetailId);
            if (status == LessonStatus.UN_START.getStatus() || status == LessonStatus.UN_SCHEDULE.getStatus()) {
                EnrollCourse enrollCourse = this.enrollCourseDao.getEnrollCourse(studentLesson.getEnrollId(), studentLesson.getCourseId());
                if (enrollCourse == null || enrollCourse.getIsRefund() == BizConf.TRUE.intValue()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员未报名这门课程或课程已退费");
                }
                studentLesson.setClassId(classCourseDetail.getClassId());
                studentLesson.setClassName(clazz.getName());
                studentLesson.setClassCourseDetailId(classCourseDetail.getId());
                studentLesson.setStatus(StudentLessonStatus.LOCK.getStatus());
                int type = ClassStudentRecordType.INSERT_CLASS.getType();
                // Any positive lockClassId counts here, including one that names a class other
                // than this slot's.
                if (enrollCourse.getLockClassId() != null && enrollCourse.getLockClassId() > 0) {
                    studentLesson.setJoinType(JoinLessonType.MAKE_UP.getStatus());
                    type = ClassStudentRecordType.INSERT_LESSON.getType();
                } else {
                    studentLesson.setJoinType(JoinLessonType.INSERT.getStatus());
                }
                studentLesson.setJoinTime(new Date());
                this.enrollStudentLessonDao.update(studentLesson, "classId", "className", "classCourseDetailId",
                        "status", "joinType", "joinTime");

                //锁定学生报名课程信息
                this.checkAndLockEnrollCourse(clazz.getId(), enrollCourse, type, studentLesson.getStudentId());
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "进行中、已上完或已结课的课次不可以插入班级");
            }
        }
    }

    /**
     * Counts the normal and inserted students already in the slot and refuses once that count has
     * reached the limit. With a limit of 8, 7 students pass and 8 fail. Other join types are not
     * part of the count.
     */
    void insertBefore(Class clazz, long classCourseDetailId) {
        final int countLimit = clazz.getCountLimit();
        //计算该课节中正常进班和插班的学员数
        int count = this.enrollStudentLessonDao.getClassLessonStuentCount(classCourseDetailId, Sets.newHashSet(JoinLessonType.NORMAL.getStatus(),
                JoinLessonType.INSERT.getStatus()));
        if (count >= countLimit) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级：【" + clazz.getName() + "】当前课节已有学生【" + count
                    + "】名, 班级最大容纳学生【" + countLimit + "】，学生插班后大于班级最大容量");
        }
    }

    /**
     * Locks the enroll course to the class only for INSERT_CLASS; INSERT_LESSON keeps the lock
     * already there. In both cases, a class student record of the given type is written with a
     * lesson count of 0.
     */
    void checkAndLockEnrollCourse(long classId, EnrollCourse enrollCourse, int type, long studentId) {
        if (type == ClassStudentRecordType.INSERT_CLASS.getType()) {
            enrollCourse.setLockClassId(classId);
            enrollCourse.setIsLock(BizConf.TRUE);
            enrollCourse.setUpdateTime(new Date());
            this.enrollCourseDao.update(enrollCourse, "lockClassId", "isLock", "updateTime");
        }
        this.saveClassStudentRecord(classId, Sets.newHashSet(studentId), 0, type, enrollCourse.getId());
    }

    /**
     * Adds a student to a slot for a trial lesson and refuses a student already on trial in that
     * slot. If the slot has a scheduled lesson, that lesson must exist and must not have ended or
     * be under way; an unscheduled slot is accepted. The new lesson row is built from the slot,
     * marked as a trial join with enroll id -1, and saved. A missing slot does nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void preJoin(Long studentId, Long classCourseDetailId) {
        ClassCourseDetail detail = this.classCourseDetailDao.getById(classCourseDetailId);
        Date now = new Date();
        if (detail != null) {
            this.preJoinBefore(studentId, detail.getClassId(), classCourseDetailId);
            //check lesson status
            Long lessonId = detail.getLessonId();
            if (lessonId != null && lessonId > 0) {
                OrgClassLesson lesson = this.orgClassLessonDao.getById(lessonId);
                if (lesson == null) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级课程【" + detail.getCourseName() + "】-【" + detail.getSubTypeName()
                            + "】-【" + detail.getNumber() + "】节课 对应的排课记录不存在");
                }
                String start = BaseUtils.getFormatTime(lesson.getStartTime(), "yyyy-MM-dd HH:mm");
                String end = BaseUtils.getFormatTime(lesson.getEndTime(), "yyyy-MM-dd HH:mm");
                // A current time exactly at the start gets through. A time exactly at the end is
                // neither after the end nor strictly before it, so it gets through too.
                if (now.after(lesson.getEndTime())) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级课程【" + detail.getCourseName() + "】-【" + detail.getSubTypeName()
                            + "】-【" + detail.getNumber() + "】节课已上完，上课时间【" + start + "~" + end + "】");
                } else if (now.after(lesson.getStartTime()) && now.before(lesson.getEndTime())) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级课程【" + detail.getCourseName() + "】-【" + detail.getSubTypeName()
                            + "】-【" + detail.getNumber() + "】正在上课，上课时间【" + start + "~" + end + "】");
                }
            }
            Student student = this.studentDao.getById(studentId, "id", "name");
            EnrollStudentLesson studentLesson = new EnrollStudentLesson();
            // The row starts as a copy of the detail's same-named properties but its id, and the
            // fields below then override or add.
            BeanUtils.copyProperties(detail, studentLesson, "id");
            studentLesson.setJoinTime(now);
            studentLesson.setEnrollId(NumberUtils.LONG_MINUS_ONE);
            studentLesson.setClassCourseDetailId(classCourseDetailId);
            studentLesson.setStudentId(studentId);
            studentLesson.setStudentName(student.getName());
            studentLesson.setJoinType(JoinLessonType.PRE_AUDITION.getStatus());
            this.enrollStudentLessonDao.save(studentLesson);
        }
    }

    /**
     * Counts the student's trial join rows for this class and slot; a single one is enough to
     * refuse another.
     */
    void preJoinBefore(Long studentId, Long classId, Long classCourseId) {
        int count = this.enrollStudentLessonDao.getStudentClassLessonCount(studentId, classId, classCourseId, JoinLessonType.PRE_AUDITION.getStatus());
        if (count > 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学生已经试听该课次，不能重复试听");
        }
    }

    /**
     * Freezes or restores a student, which is allowed only for records whose status equals the
     * student clue status. Freezing releases the student from the classes that hold their lessons,
     * then sets the frozen student and browse types. Any other status value restores the normal
     * and studying types without touching classes. In both cases, only studentStatus, browseType
     * and updateTime are written.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void reset(Long studentId, Integer status) {
        Student student = this.studentDao.getById(studentId);
        if (student == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员不存在");
        }
        if (student.getStatus() != ClueStatus.STUDENT.getStatus()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "只有学员才可以恢复/停课");
        }

        Date now = new Date();
        if (status == StudentStatus.FROZEN.getStatus()) {
            List<EnrollStudentLesson> studentLessons = this.enrollStudentLessonDao.getClassStudentLesson(studentId, null, Sets.newHashSet(StudentLessonStatus.UN_LOCK.getStatus(),
                    StudentLessonStatus.LOCK.getStatus()));
            if (CollectionUtils.isNotEmpty(studentLessons)) {
                Set<Long> enrollIds = BaseUtils.getPropertiesList(studentLessons, "enrollId");
                // The enroll courses behind the held lessons are checked one by one. Refunded
                // courses, courses with no locked class, courses whose class was not loaded and
                // courses whose class is already locked are all skipped.
                List<EnrollCourse> courses = this.enrollCourseDao.getEnrollCourseByPagination(enrollIds, null);
                if (CollectionUtils.isNotEmpty(courses)) {
                    Collection<Long> classIds = this.enrollRecordDao.getStudentLockedClassIds(studentId);
                    final List<Class> classes = this.classDao.getByIds(classIds);
                    final Map<Long, Class> cache = BaseUtils.listToMap(classes, "id");
                    for (EnrollCourse course : courses) {
                        if (course.getIsRefund() == BizConf.TRUE.intValue()) {
                            continue;
                        }
                        long lockClassId = course.getLockClassId();
                        if (lockClassId == 0 || !cache.containsKey(lockClassId)) {
                            continue;
                        }
                        Class clazz = cache.get(lockClassId);
                        if (clazz.getStatus() == ClassStatus.LOCKED.getStatus()) {
                            continue;
                        }
                        // For a 1v1 class, the student's lessons stay in place. The class's
                        // scheduled lessons are cancelled and the class is set to locked, and
                        // because the cached object is updated, later iterations skip that class.
                        if (clazz.getClassType() == CourseType.ONEvOne.getType()) {
                            studentLessons = this.enrollStudentLessonDao.getClassStudentLesson(studentId, lockClassId,
                                    Sets.newHashSet(StudentLessonStatus.UN_LOCK.getStatus(), StudentLessonStatus.LOCK.getStatus()));
                            this.quitAfter(studentLessons);
                            clazz.setStatus(ClassStatus.LOCKED.getStatus());
                            clazz.setUpdateTime(new Date());
                            this.classDao.update(clazz, "status", "updateTime");
                        } else {
                            // For other class types, the enroll course is unlocked and a quit is
                            // recorded before the lessons are released. saveQuitClassRecord still
                            // sees the class, because the in-memory course keeps its lockClassId.
                            Map<String, Object> params = Maps.newHashMap();
                            params.put("id", course.getId());
                            params.put("isLock", BizConf.FALSE);
                            params.put("lockClassId", NumberUtils.INTEGER_ZERO);
                            this.enrollCourseDao.update(params, "isLock", "lockClassId");
                            this.saveQuitClassRecord(Lists.newArrayList(course), studentId);

                            this.enrollStudentLessonDao.quitClass(lockClassId, studentId, course.getEnrollId(), course.getCourseId());
                            // When getUnconsumLessonCount returns exactly 1, the scheduled lessons
                            // behind the student's remaining locked and unlocked lessons in the
                            // class are cancelled through quitAfter.
                            int classStudents = this.enrollStudentLessonDao.getUnconsumLessonCount(lockClassId, studentId);
                            if (classStudents == NumberUtils.INTEGER_ONE) {
                                studentLessons = this.enrollStudentLessonDao.getClassStudentLesson(studentId, lockClassId,
                                        Sets.newHashSet(StudentLessonStatus.UN_LOCK.getStatus(), StudentLessonStatus.LOCK.getStatus()));
                                this.quitAfter(studentLessons);
                            }
                        }
                    }
                }
            }
            student.setStudentStatus(StudentStatus.FROZEN.getStatus());
            student.setBrowseType(StudentBrowseType.FROZEN.getType());
        } else {
            student.setStudentStatus(StudentStatus.NORMARL.getStatus());
            student.setBrowseType(StudentBrowseType.STUDYING.getType());
        }
        student.setUpdateTime(now);
        this.studentDao.update(student, "studentStatus", "updateTime", "browseType");
    }

    /**
     * Writes a QUIT_CLASS record for each enroll course that still names a class, skipping courses
     * with a null or zero lockClassId. Callers pass objects loaded before unlocking, so the class
     * id is still present.
     */
    void saveQuitClassRecord(List<EnrollCourse> enrollCourses, Long studentId) {
        for (EnrollCourse course : enrollCourses) {
            if (course.getLockClassId() != null && course.getLockClassId() > 0) {
                this.saveClassStudentRecord(course.getLockClassId(), Sets.newHashSet(studentId), 0, ClassStudentRecordType.QUIT_CLASS.getType(),
                        course.getId());
            }
        }
    }

    /**
     * Writes one class student record per student found. Each record carries the class name, the
     * current login user as creator and a single shared timestamp. Ids matching no student produce
     * no record, and nothing is saved if none match. The class is loaded with only its id and
     * name.
     */
    void saveClassStudentRecord(Long classId, Collection<Long> studentIds, int lessonCount, int type, long enrollCourseId) {
        List<ClassStudentRecord> records = Lists.newArrayList();
        final List<Student> students = this.studentDao.getByIds(studentIds, "id", "name");
        if (CollectionUtils.isNotEmpty(students)) {
            final Class clazz = this.classDao.getById(classId, "id", "name");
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
            this.classStudentRecordDao.saveAll(records);
        }
    }

}
