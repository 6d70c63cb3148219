/*
 * Sends WeChat "lesson schedule" template messages to teachers and to students whose lessons fall
 * in a given time window. Each public method counts the matching lessons and loads school and room
 * lookup maps once. It then pages through the lessons, batch-loading the related records for each
 * page into maps keyed by id. For each recipient whose records all resolve, it builds a
 * LESSON_SCHEDULE request through getMsgParam and sends it with msgSendService. A lesson or
 * enrollment whose teacher, student, lesson or course cannot be found is skipped without a
 * message.
 */
package com.ixtavan.wedo.biz.wechat.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.wechat.service.WechatLessonService;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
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
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.wechat.dto.SendMsgRequest;
import com.ixtavan.wedo.sal.wechat.enums.WechatTemplateMsgType;
import com.ixtavan.wedo.sal.wechat.service.MsgSendService;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WechatLessonServiceImpl implements WechatLessonService {

    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;
    @Autowired
    private OrgClassLessonDao orgClassLessonDao;
    @Autowired
    private SchoolDao schoolDao;
    @Autowired
    private RoomDetailDao roomDetailDao;
    @Autowired
    private ClassDao classDao;
    @Autowired
    private CourseDao courseDao;
    @Autowired
    private CourseSubTypeDao courseSubTypeDao;
    @Autowired
    private MsgSendService msgSendService;
    @Autowired
    private UserDao userDao;
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;
    @Autowired
    private StudentDao studentDao;
    /**
     * Both methods share this format: the first %s takes the person's name and the second takes
     * the suffix, which is "老师" for teachers and "同学" for students.
     */
    private static String FIRST = "%s%s，您明天的课程安排如下:";
    /**
     * Sent as the "remark" field of every request that getMsgParam builds.
     */
    private static String REMARK = "请您准时到课!";

    /**
     * Teacher flow: lesson count, then the whole-table school, room and subtype maps, then for
     * each page the lesson, course and WeChat-bound teacher maps, and finally one message for each
     * teacher lesson row that resolves.
     */
    @Override
    public void sendTeacherLessonSchedule(Date startTime, Date endTime) {
        int totalCount = orgTeacherLessonDao.queryTotalLessons(startTime, endTime);
        if(totalCount > 0) {
            PageDto pageDto = null;
            // These maps cover whole tables and do not depend on the page, so they are loaded once
            // and reused on every pass.
            Map<Long, School> schoolCache = getAndCacheAllSchool();
            Map<Long, RoomDetail> roomCache = getAndCacheAllRoom();
            Map<Long, CourseSubType> subTypeCache = getAndCacheAllSubType();
            // Runs totalCount / pageSize + 1 passes over the 1-based pages. For example, 45 lessons
            // with a page size of 20 gives i = 0, 1, 2, pages 1, 2, 3. A pass that returns no rows
            // is skipped by the emptiness check.
            for(int i = 0; i <= totalCount / PageDto.getDefPageDto().getPageSize(); i ++) {
                pageDto = new PageDto();
                pageDto.setPageNum(i + 1);
                // Only the page number is set here, so the loop bound depends on a new PageDto
                // using the same page size as PageDto.getDefPageDto().
                List<OrgTeacherLesson> teacherLessons = orgTeacherLessonDao.queryLessonsByTime(startTime, endTime, pageDto);
                if(CollectionUtils.isNotEmpty(teacherLessons)) {
                    // The ids on this page are collected into sets so that lessons, courses and
                    // teachers are each loaded with one batch query instead of one query per row.
                    Set<Long> lessonIds = BaseUtils.getPropertiesList(teacherLessons, "lessonId");
                    Set<Long> courseIds = BaseUtils.getPropertiesList(teacherLessons, "courseId");
                    Set<Long> teacherIds = BaseUtils.getPropertiesList(teacherLessons, "teacherId");
                    Map<Long, OrgClassLesson> lessonCache = getAndCacheLesson(lessonIds);
                    Map<Long, Course> courseCache = getAndCacheCourse(courseIds);
                    // Only the id, name and weixinOpenId columns are requested; teachers missing
                    // from the result get no message.
                    List<User> users = userDao.getBindWechatTeacherByIds(teacherIds, new String[]{"id", "name", "weixinOpenId"});
                    Map<Long, User> userCache = Maps.newHashMap();
                    // When no teacher is returned, userCache stays an empty map, so every
                    // containsKey check below is false and the page sends nothing.
                    if(CollectionUtils.isNotEmpty(users)) {
                        userCache = BaseUtils.listToMap(users, "id");
                    }
                    for(OrgTeacherLesson lesson : teacherLessons) {
                        Long lessonId = lesson.getLessonId();
                        Long teacherId = lesson.getTeacherId();
                        // A message requires three matches: a bound teacher, the class lesson and
                        // the course. The subtype, room and school are optional and fall back to
                        // empty strings.
                        if(userCache.containsKey(teacherId)) {
                            String weixinOpenId = userCache.get(teacherId).getWeixinOpenId();
                            Date start = lesson.getStartTime();
                            Date end = lesson.getEndTime();
                            if(lessonCache.containsKey(lessonId)) {
                                OrgClassLesson classLesson = lessonCache.get(lessonId);
                                Long roomId = classLesson.getRoomId();
                                String teacherName = lesson.getTeacherName();
                                Long courseId = lesson.getCourseId();
                                if(courseCache.containsKey(courseId)) {
                                    String courseName = courseCache.get(courseId).getName();
                                    Long subTypeId = lesson.getSubTypeId();
                                    String subTypeName = "";
                                    String schoolName = "";
                                    String roomName = "";
                                    if(subTypeCache.containsKey(subTypeId)) {
                                        subTypeName = subTypeCache.get(subTypeId).getName();
                                    }
                                    if(roomCache.containsKey(roomId)) {
                                        RoomDetail detail = roomCache.get(roomId);
                                        roomName = detail.getName();
                                        // The school is found through the room's school id, so
                                        // schoolName stays empty whenever the room is not found.
                                        schoolName = schoolCache.get(detail.getSchoolId()).getName();
                                    }
                                    String first = String.format(FIRST, teacherName, "老师");
                                    // For example, course "Math", subtype "A" and lesson number 3
                                    // give "【Math】-【A】-第【3】节".
                                    String keyword1 = "【" + courseName + "】-【" + subTypeName + "】-第【" +classLesson.getNumber() +"】节";
                                    // Only the start date is written. The end contributes only its
                                    // clock time, so a 09:00 start and a 10:30 end give "<start
                                    // date> 09:00~10:30".
                                    String keyword2 = BaseUtils.getFormatTime(start,"yyyy-MM-dd") + " " + BaseUtils.getFormatTime(start,"HH:mm") + "~" + BaseUtils.getFormatTime(end,"HH:mm");
                                    String keyword3 = "【" + schoolName + "】-【" + roomName + "】";
                                    // An empty string is passed as the url, so the message carries
                                    // no link.
                                    SendMsgRequest request = getMsgParam(weixinOpenId, WechatTemplateMsgType.LESSON_SCHEDULE, first, keyword1, keyword2, keyword3, "");
                                    msgSendService.sendMsg(request);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Packs the template fields into a params map under the keys first, keyword1 to keyword3,
     * remark and url, with remark always set to REMARK.
     */
    private SendMsgRequest getMsgParam(String weixinOpenId, WechatTemplateMsgType msgType, String first, String keyword1, String keyword2, String keyword3, String url) {
        SendMsgRequest request = new SendMsgRequest();
        Map<String, Object> params = Maps.newHashMap();
        params.put("first", first);
        params.put("keyword1", keyword1);
        params.put("keyword2", keyword2);
        params.put("keyword3", keyword3);
        params.put("remark", REMARK);
        params.put("url", url);
        request.setWeixinOpenId(weixinOpenId);
        request.setTemplateType(msgType);
        request.setParams(params);
        return request;
    }

    /**
     * Loads only id and name for the given courses and returns them keyed by id.
     */
    Map<Long, Course> getAndCacheCourse(Collection<Long> courseIds) {
        List<Course> courses = courseDao.getByIds(courseIds, new String[]{"id", "name"});
        return BaseUtils.listToMap(courses, "id");
    }
    /**
     * Loads only id and name for the given classes and returns them keyed by id.
     */
    Map<Long, com.ixtavan.wedo.dal.edu.po.Class> getAndCacheClass(Collection<Long> classIds) {
        List<com.ixtavan.wedo.dal.edu.po.Class> classes = classDao.getByIds(classIds, new String[]{"id", "name"});
        return BaseUtils.listToMap(classes, "id");
    }
    /**
     * Returns an empty map rather than null when the query finds nothing, so callers can use
     * containsKey directly.
     */
    Map<Long, CourseSubType> getAndCacheAllSubType() {
        Map<Long, CourseSubType> cache = Maps.newHashMap();
        List<CourseSubType> subTypes = courseSubTypeDao.querySubTypeBySubjectIds(null, null);
        if(CollectionUtils.isNotEmpty(subTypes)) {
            cache = BaseUtils.listToMap(subTypes, "id");
        }
        return cache;
    }
    /**
     * Like the subtype loader, yields an empty map when the query returns nothing, keyed by school
     * id otherwise.
     */
    Map<Long, School> getAndCacheAllSchool() {
        Map<Long, School> cache = Maps.newHashMap();
        List<School> schools = schoolDao.querySchoolByName(null, null, new String[]{"id","name"});
        if(CollectionUtils.isNotEmpty(schools)) {
            cache = BaseUtils.listToMap(schools, "id");
        }
        return cache;
    }
    /**
     * Yields room details keyed by id, or an empty map when the query returns nothing.
     */
    Map<Long, RoomDetail> getAndCacheAllRoom() {
        Map<Long, RoomDetail> cache = Maps.newHashMap();
        List<RoomDetail> roomDetails = roomDetailDao.fuzzyQuery(null, null, null);
        if(CollectionUtils.isNotEmpty(roomDetails)) {
            cache = BaseUtils.listToMap(roomDetails, "id");
        }
        return cache;
    }
    /**
     * Returns the class lessons for the given ids, keyed by id.
     */
    Map<Long, OrgClassLesson> getAndCacheLesson(Collection<Long> lessonIds) {
        List<OrgClassLesson> lessons = orgClassLessonDao.getByIds(lessonIds, new String[0]);
        return BaseUtils.listToMap(lessons, "id");
    }

    /**
     * Student flow: lessons in the window, then the class-course details for those lesson ids,
     * then enrollment rows for those details, then WeChat-bound students. One message goes out per
     * enrollment row whose student and detail resolve.
     */
    @Override
    public void sendStudentLessonSchedule(Date startTime, Date endTime) {
        int totalCount = orgClassLessonDao.getTotalLessonByTime(startTime, endTime);
        if(totalCount > 0) {
            PageDto pageDto = null;
            Map<Long, School> schoolCache = getAndCacheAllSchool();
            Map<Long, RoomDetail> roomCache = getAndCacheAllRoom();
            for(int i = 0; i <= totalCount / PageDto.getDefPageDto().getPageSize(); i++) {
                pageDto = new PageDto();
                pageDto.setPageNum(i + 1);
                List<OrgClassLesson> lessons = orgClassLessonDao.getLessonByTime(startTime, endTime, pageDto);
                if(CollectionUtils.isNotEmpty(lessons)) {
                    // This map is built from the page itself, so a detail's lessonId can be
                    // resolved without another query.
                    Map<Long, OrgClassLesson> lessonCache = BaseUtils.listToMap(lessons, "id");
                    Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "id");
                    List<ClassCourseDetail> courseDetails = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
                    if(CollectionUtils.isNotEmpty(courseDetails)) {
                        // Keyed by detail id to match enrollLesson.getClassCourseDetailId() below.
                        Map<Long, ClassCourseDetail> detailCache = BaseUtils.listToMap(courseDetails, "id");
                        Set<Long> classCourseIds = BaseUtils.getPropertiesList(courseDetails, "id");
                        List<EnrollStudentLesson> details = enrollStudentLessonDao.getEnrollInClassLessons(classCourseIds);
                        if(CollectionUtils.isNotEmpty(details)){
                            Set<Long> studentIds = BaseUtils.getPropertiesList(details, "studentId");
                            List<Student> students = studentDao.getWechatStudentByIds(studentIds, new String[]{"id", "name", "weixinOpenId"});
                            Map<Long, Student> studentCache = Maps.newHashMap();
                            if(CollectionUtils.isNotEmpty(students)) {
                                studentCache = BaseUtils.listToMap(students, "id");
                                // The loop runs per enrollment row, so a student with two
                                // enrollment rows on one page receives two messages.
                                for(EnrollStudentLesson enrollLesson : details) {
                                    Long studentId = enrollLesson.getStudentId();
                                    if(studentCache.containsKey(studentId)) {
                                        String weixinOpenId = studentCache.get(studentId).getWeixinOpenId();
                                        Long classCourseDetailId = enrollLesson.getClassCourseDetailId();
                                        if(detailCache.containsKey(classCourseDetailId)) {
                                            ClassCourseDetail detail = detailCache.get(classCourseDetailId);
                                            // The course name, subtype name and lesson number come
                                            // from the enrollment row. The lesson supplies only
                                            // the room and the times.
                                            OrgClassLesson classLesson = lessonCache.get(detail.getLessonId());
                                            Long roomId = classLesson.getRoomId();
                                            Date start = classLesson.getStartTime();
                                            Date end = classLesson.getEndTime();
                                            String schoolName = "";
                                            String roomName = "";
                                            if(roomCache.containsKey(roomId)) {
                                                RoomDetail roomDetail = roomCache.get(roomId);
                                                roomName = roomDetail.getName();
                                                schoolName = schoolCache.get(roomDetail.getSchoolId()).getName();
                                            }
                                            // For example, a student named Li gets
                                            // "Li同学，您明天的课程安排如下:".
                                            String first = String.format(FIRST, enrollLesson.getStudentName(), "同学");
                                            String keyword1 = "【" + enrollLesson.getCourseName() + "】-【" + enrollLesson.getSubTypeName() + "】-第【" +enrollLesson.getNumber() +"】节";
                                            String keyword2 = BaseUtils.getFormatTime(start,"yyyy-MM-dd") + " " + BaseUtils.getFormatTime(start,"HH:mm") + "~" + BaseUtils.getFormatTime(end,"HH:mm");
                                            String keyword3 = "【" + schoolName + "】-【" + roomName + "】";
                                            SendMsgRequest request = getMsgParam(weixinOpenId, WechatTemplateMsgType.LESSON_SCHEDULE, first, keyword1, keyword2, keyword3, "");
                                            msgSendService.sendMsg(request);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
