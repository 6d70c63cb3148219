/*
 * Builds display records for lessons, classes and the students attending lessons, starting from id
 * lists. Each public method bulk-loads the related rows through the injected DAOs, turns them into
 * id-keyed maps with the private helpers, and then walks the main rows to fill DTOs. When a lookup
 * finds nothing, the matching field is left null, or zero for counts. The only required call order
 * is in getLessonInfosByLessonIds: getRoomMap fills the school id list that getSchoolMap then
 * reads. Apart from the injected DAOs, the methods share no instance state.
 */
package com.ixtavan.wedo.biz.wechat.service.impl;

import com.ixtavan.wedo.biz.wechat.dto.WechatClassInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatLessonInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentInfo;
import com.ixtavan.wedo.biz.wechat.service.WechatCommonService;
import com.ixtavan.wedo.common.enums.ClassStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassSchoolDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.po.Class;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.RoomDetailDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.system.po.School;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WechatCommonServiceImpl implements WechatCommonService {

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
    private CourseSubTypeDao courseSubTypeDao;
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;
    @Autowired
    private StudentDao studentDao;
    @Autowired
    private ClassCourseDao classCourseDao;
    @Autowired
    private ClassSchoolDao classSchoolDao;
    @Autowired
    private CourseDao courseDao;

    @Override
    public List<WechatLessonInfo> getLessonInfosByLessonIds(Collection<Long> lessonIds) {
        List<WechatLessonInfo> lessonInfos = Lists.newArrayList();
        List<OrgClassLesson> classLessons = orgClassLessonDao.getLessonsByIdsAndStatus(lessonIds, null);

        Map<Long, Class> classMap = getClassMap(BaseUtils.getPropertiesList(classLessons, "classId"));
        // getRoomMap fills this list as a side effect with the school ids of the rooms it finds.
        // That is why getSchoolMap must run after it; called earlier, it would get an empty list
        // and no school names would be set.
        List<Long> shoolIds = Lists.newArrayList();
        Map<Long, RoomDetail> roomMap = getRoomMap(BaseUtils.getPropertiesList(classLessons, "roomId"), shoolIds);
        Map<Long, School> schoolMapp = getSchoolMap(shoolIds);
        Map<Long, CourseSubType> subTypeMapp = getSubTypeMap(BaseUtils.getPropertiesList(classLessons, "subTypeId"));
        Map<Long, Course> courseMap = getCourseMap(BaseUtils.getPropertiesList(classLessons, "courseId"));
        // The map is keyed by lesson id and holds a single OrgTeacherLesson per key, so each
        // lesson shows at most one teacher.
        Map<Long, OrgTeacherLesson> teacherLessonMap = getTeacherLessonMap(BaseUtils.getPropertiesList(classLessons, "id"));

        for (OrgClassLesson lesson : classLessons) {
            WechatLessonInfo wechatLessonInfo = new WechatLessonInfo();
            wechatLessonInfo.setId(lesson.getId());
            wechatLessonInfo.setIndex(lesson.getNumber());
            wechatLessonInfo.setDuration(lesson.getDuration());
            // The hour value is the duration divided by 60 through BaseUtils.divided, with 1
            // passed as its third argument.
            wechatLessonInfo.setDurationHour(BaseUtils.divided(lesson.getDuration(), 60, 1));
            wechatLessonInfo.setClassId(lesson.getClassId());
            // A class row that is missing leaves both name and code null instead of failing.
            wechatLessonInfo.setClassName(classMap.get(lesson.getClassId()) == null ? null : classMap.get(lesson.getClassId()).getName());
            wechatLessonInfo.setClassCode(classMap.get(lesson.getClassId()) == null ? null : classMap.get(lesson.getClassId()).getCode());
            wechatLessonInfo.setLessonStatus(lesson.getStatus());
            // When LessonStatus.get finds no constant for the stored status, the description stays
            // null while the raw status is still copied.
            wechatLessonInfo.setLessonStatusStr(LessonStatus.get(lesson.getStatus()) == null ? null : LessonStatus.get(lesson.getStatus()).getDesc());
            wechatLessonInfo.setRoomId(lesson.getRoomId());
            RoomDetail room = roomMap.get(lesson.getRoomId());
            wechatLessonInfo.setRoomName(room == null ? null : room.getName());
            // School id and name come from the lesson's room, not from the lesson. A lesson with
            // no room found therefore gets no school fields.
            wechatLessonInfo.setSchoolId(room == null ? null : Long.valueOf(room.getSchoolId()));
            if (room != null) {
                School school = schoolMapp.get(room.getSchoolId());
                wechatLessonInfo.setSchoolName(school == null ? null : school.getName());
            }
            wechatLessonInfo.setSubTypeId(lesson.getSubTypeId());
            wechatLessonInfo.setSubTypeName(subTypeMapp.get(lesson.getSubTypeId()) == null ? null : subTypeMapp.get(lesson.getSubTypeId()).getName());
            wechatLessonInfo.setCourseId(lesson.getCourseId());
            Course course = courseMap.get(lesson.getCourseId());
            // Course name, type and level, and their labels, are set only when the course was
            // loaded. The labels come from the CourseType and PhaseType lookups and stay null for
            // codes those enums don't know.
            if (course != null) {
                wechatLessonInfo.setCourseName(course.getName());
                wechatLessonInfo.setCourseType(course.getCourseType());
                wechatLessonInfo.setCourseLevel(course.getCourseLevel());
                wechatLessonInfo.setCourseTypeStr(CourseType.get(course.getCourseType()) == null ? null : CourseType.get(course.getCourseType()).getLabel());
                wechatLessonInfo.setCourseLevelStr(PhaseType.get(course.getCourseLevel()) == null ? null : PhaseType.get(course.getCourseLevel()).getLabel());
            }
            OrgTeacherLesson teacherLesson = teacherLessonMap.get(lesson.getId());
            if (teacherLesson != null) {
                wechatLessonInfo.setTeachreId(teacherLesson.getTeacherId());
                wechatLessonInfo.setTeacherName(teacherLesson.getTeacherName());
            }

            // Start and end times are turned into long values with getTime(), and a null time
            // stays null.
            wechatLessonInfo.setStartTime(lesson.getStartTime() == null ? null : Long.valueOf(lesson.getStartTime().getTime()));
            wechatLessonInfo.setEndTime(lesson.getEndTime() == null ? null : Long.valueOf(lesson.getEndTime().getTime()));
            lessonInfos.add(wechatLessonInfo);
        }
        return lessonInfos;
    }

    @Override
    public List<WechatClassInfo> getClassInfosByClassIds(Collection<Long> classIds) {
        List<WechatClassInfo> classInfos = Lists.newArrayList();

        List<Class> classes = classDao.getByIds(classIds, new String[] {});
        if (CollectionUtils.isNotEmpty(classes)) {
            // classMap lets the loop below reach a class by the caller's id in one step.
            Map<Long, Class> classMap = BaseUtils.listToMap(classes, "id");
            Set<Long> classesIds = BaseUtils.getPropertiesList(classes, "id");
            Map<Long, Collection<IdAndNameDto>> classCoursesMap = classCourseDao.getClassCourses(classesIds);
            // The same count query runs twice: once with a null status set, stored as the total,
            // and once limited to LessonStatus.CONSUMED, stored as the consumed count.
            Map<Long, Integer> totalLessonCount = classCourseDetailDao.getClassDetailLessonCountOfClass(classesIds, null);
            Map<Long, Integer> comsumerLessonCount = classCourseDetailDao.getClassDetailLessonCountOfClass(classesIds,
                    Sets.newHashSet(LessonStatus.CONSUMED.getStatus()));
            // This lookup gets the caller's ids, while the course and count queries get the ids of
            // the classes actually found.
            Map<Long, Collection<IdAndNameDto>> classSchoolMap = classSchoolDao.getClassesSchools(classIds);

            for (Long classId : classIds) {
                WechatClassInfo classInfo = new WechatClassInfo();
                Class clazz = classMap.get(classId);
                if (clazz != null) {
                    classInfo.setClassId(clazz.getId());
                    classInfo.setClassName(clazz.getName());
                    classInfo.setClassType(clazz.getClassType());
                    classInfo.setClassTypeStr(CourseType.get(clazz.getClassType()) == null ? null : CourseType.get(clazz.getClassType()).getLabel());
                    // Course names are collected into a Set, so a repeated name appears once, and
                    // are then joined with commas. A class with no course entry keeps a null
                    // courseNames.
                    if (classCoursesMap.get(clazz.getId()) != null) {
                        Set<String> courseNames = BaseUtils.getPropertiesList(classCoursesMap.get(clazz.getId()), "name");
                        classInfo.setCourseNames(BaseUtils.listToStr(courseNames, ","));
                    }
                    if (classSchoolMap.get(clazz.getId()) != null) {
                        Set<String> schoolNames = BaseUtils.getPropertiesList(classSchoolMap.get(clazz.getId()), "name");
                        classInfo.setSchoolNames(BaseUtils.listToStr(schoolNames, ","));
                    }
                    // A class missing from a count map gets zero. For example, a class with 12
                    // detail rows and none consumed reports 0 consumed out of 12.
                    classInfo.setConsumerCount(comsumerLessonCount.get(clazz.getId()) == null ? NumberUtils.INTEGER_ZERO : comsumerLessonCount
                            .get(clazz.getId()));
                    classInfo.setTotalCount(totalLessonCount.get(clazz.getId()) == null ? NumberUtils.INTEGER_ZERO : totalLessonCount.get(clazz
                            .getId()));
                    classInfo.setStatus(clazz.getStatus());
                    // The status label stays null for status codes ClassStatus does not resolve.
                    classInfo.setStatusStr(ClassStatus.get(clazz.getStatus()) == null ? null : ClassStatus.get(clazz.getStatus()).getLabel());
                    classInfos.add(classInfo);
                }
            }
        }
        return classInfos;
    }

    @Override
    public List<WechatStudentInfo> getStudentByLessonIds(Collection<Long> lessonIds) {
        List<WechatStudentInfo> studentInfos = Lists.newArrayList();
        List<ClassCourseDetail> courseDetails = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
        if (CollectionUtils.isNotEmpty(courseDetails)) {
            Set<Long> courseDetailIds = BaseUtils.getPropertiesList(courseDetails, "id");
            List<EnrollStudentLesson> studentLessons = enrollStudentLessonDao.getEnrollInClassLessons(courseDetailIds);
            if (CollectionUtils.isNotEmpty(studentLessons)) {
                // The student ids come as a Set, so each student is queried once even when
                // enrolled in several of the lessons.
                Set<Long> studentIds = BaseUtils.getPropertiesList(studentLessons, "studentId");
                List<Student> students = studentDao.getStudentAndClueByIds(studentIds);
                if (CollectionUtils.isNotEmpty(students)) {
                    Map<Long, Student> studentMap = BaseUtils.listToMap(students, "id");
                    //过滤重复
                    Set<Long> studentIdSet = Sets.newHashSet();
                    for (EnrollStudentLesson studentLesson : studentLessons) {
                        // The first enrollment seen for a student sets joinType. For example,
                        // enrollments (student 7, type A) then (student 7, type B) give a single
                        // entry for student 7 with type A.
                        if (!studentIdSet.contains(studentLesson.getStudentId())) {
                            WechatStudentInfo studentfo = new WechatStudentInfo();
                            Student student = studentMap.get(studentLesson.getStudentId());
                            // Enrollments whose student was not returned by getStudentAndClueByIds
                            // are skipped. Their id is never added to the set, so a later
                            // enrollment for the same id is checked again.
                            if (student != null) {
                                studentIdSet.add(student.getId());
                                studentfo.setId(student.getId());
                                studentfo.setMobile(student.getMobile());
                                studentfo.setHeadImage(student.getPic());
                                studentfo.setName(student.getName());
                                studentfo.setJoinType(studentLesson.getJoinType());
                                // joinTypeStr stays null when JoinLessonType does not know the
                                // code, while the raw joinType is still copied.
                                studentfo.setJoinTypeStr(JoinLessonType.get(studentLesson.getJoinType()) == null ? null : JoinLessonType.get(studentLesson.getJoinType()).getLabel());
                                studentInfos.add(studentfo);
                            }
                        }
                    }
                }
            }
        }
        return studentInfos;
    }

    /**
     * Loads only the id, name and code fields, which is all getLessonInfosByLessonIds reads from a
     * class. An empty id collection returns an empty map without a query, so callers can always
     * call get on the result.
     */
    private Map<Long, Class> getClassMap(Collection<Long> classIds) {
        Map<Long, Class> classMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(classIds)) return classMap;
        List<Class> classes = classDao.getByIds(classIds, new String[] { "id", "name", "code" });
        if (CollectionUtils.isNotEmpty(classes)) {
            classMap = BaseUtils.listToMap(classes, "id");
        }
        return classMap;
    }

    /**
     * Besides returning rooms keyed by id, it adds the school id of each room found to shoolIds.
     * The caller must pass a mutable collection, and nothing is added when roomIds is empty or no
     * room is found.
     */
    private Map<Long, RoomDetail> getRoomMap(Collection<Long> roomIds, Collection<Long> shoolIds) {
        Map<Long, RoomDetail> roomMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(roomIds)) return roomMap;
        List<RoomDetail> rooms = roomDetailDao.getByIds(roomIds, new String[] { "id", "name", "schoolId" });
        if (CollectionUtils.isNotEmpty(rooms)) {
            roomMap = BaseUtils.listToMap(rooms, "id");
            shoolIds.addAll(BaseUtils.getPropertiesList(rooms, "schoolId"));
        }
        return roomMap;
    }

    /**
     * Loads only id and name for the schools found through the rooms, and returns an empty map
     * without a query when no school ids were collected.
     */
    private Map<Long, School> getSchoolMap(Collection<Long> schoolIds) {
        Map<Long, School> schoolMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(schoolIds)) return schoolMap;
        List<School> schools = schoolDao.getByIds(schoolIds, new String[] { "id", "name" });
        if (CollectionUtils.isNotEmpty(schools)) {
            schoolMap = BaseUtils.listToMap(schools, "id");
        }
        return schoolMap;
    }

    /**
     * Loads only id and name for the lessons' course subtypes, and returns an empty map for empty
     * input so the caller's lookups simply yield null.
     */
    private Map<Long, CourseSubType> getSubTypeMap(Collection<Long> subTypeIds) {
        Map<Long, CourseSubType> subTypeMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(subTypeIds)) return subTypeMap;
        List<CourseSubType> subTypes = courseSubTypeDao.getByIds(subTypeIds, new String[] { "id", "name" });
        if (CollectionUtils.isNotEmpty(subTypes)) {
            subTypeMap = BaseUtils.listToMap(subTypes, "id");
        }
        return subTypeMap;
    }

    /**
     * Unlike the other helpers, the DAO here returns a map directly. A null result is replaced
     * with an empty map so the lesson loop can call get without a null check.
     */
    private Map<Long, OrgTeacherLesson> getTeacherLessonMap(Collection<Long> lessonIds) {
        Map<Long, OrgTeacherLesson> teacherLessonMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(lessonIds)) return teacherLessonMap;
        teacherLessonMap = orgTeacherLessonDao.getOrgTeacherLessonMapByLessonIds(lessonIds);
        if (teacherLessonMap == null) {
            return Maps.newHashMap();
        }
        return teacherLessonMap;
    }

    private Map<Long, Course> getCourseMap(Collection<Long> courseIds) {
        Map<Long, Course> courseMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(courseIds)) return courseMap;
        // courseType and courseLevel are loaded along with the name because the lesson loop turns
        // them into labels.
        List<Course> courses = courseDao.getByIds(courseIds, new String[] { "id", "name", "courseType", "courseLevel" });
        if (CollectionUtils.isNotEmpty(courses)) {
            courseMap = BaseUtils.listToMap(courses, "id");
        }
        return courseMap;
    }

}
