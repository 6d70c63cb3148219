/*
 * Serves the student-facing course review. getEnrollCourseComment builds a review form from the
 * schedule: it follows the student's enrolled lessons to class course details and then to teacher
 * lessons, groups each distinct teacher under the course subtype they teach, and adds the
 * student's assistant and the course name. If a review is already stored for that enrollment,
 * course and student, the stored values and each teacher's JSON comment are merged into that form.
 * saveOrUpdateComment accepts only a first submission and stores one parent review row plus one
 * row per teacher in the form. searchComments pages through teacher rows, optionally narrowed
 * first by assistant or query, and joins each row back to its parent review.
 */
package com.ixtavan.wedo.sal.schedule.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.ixtavan.wedo.dal.finance.dao.EnrollCourseDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.office.dao.EnrollCourseCommentDao;
import com.ixtavan.wedo.dal.office.dao.StudentTeacherCommentDao;
import com.ixtavan.wedo.dal.office.dto.CommentForAssistantDto;
import com.ixtavan.wedo.dal.office.dto.CommentForTeacherDto;
import com.ixtavan.wedo.dal.office.po.EnrollCourseComment;
import com.ixtavan.wedo.dal.office.po.StudentTeacherComment;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.schedule.dto.CourseTeacherDetailDto;
import com.ixtavan.wedo.sal.schedule.dto.CourseTeacherDto;
import com.ixtavan.wedo.sal.schedule.dto.StudentAssistantDto;
import com.ixtavan.wedo.sal.schedule.dto.StudentCourseCommentListDto;
import com.ixtavan.wedo.sal.schedule.dto.request.SearchCommentForTeacherParams;
import com.ixtavan.wedo.sal.schedule.dto.response.SearchCommentForTeacherDto;
import com.ixtavan.wedo.sal.schedule.service.EnrollCourseCommentService;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EnrollCourseCommentServiceImpl implements EnrollCourseCommentService {

    @Autowired
    private EnrollCourseDao enrollCourseDao;
    @Autowired
    private EnrollCourseCommentDao enrollCourseCommentDao;
    @Autowired
    private StudentTeacherCommentDao studentTeacherCommentDao;
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;
    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private CourseSubTypeDao courseSubTypeDao;
    @Autowired
    private StudentDao studentDao;
    @Autowired
    private CourseDao courseDao;
    
    /**
     * The form is always built first, so a student with no scheduled teacher lessons gets the
     * business error even when a stored review exists. When a review is stored, each teacher
     * entry's comment is replaced by the first stored teacher row for that review, teacher and
     * subtype. A missing or blank row leaves the empty CommentForTeacherDto that
     * generateCommentContent put there.
     */
    @Override
    public StudentCourseCommentListDto getEnrollCourseComment(Long enrollId, Long courseId, Long studentId) throws JsonParseException, JsonMappingException, IOException {
        // 根据enrollId查询排课数据，以获取助教老师以及现任课老师
        StudentCourseCommentListDto dto = generateCommentContent(studentId, enrollId, courseId);
        // 根据enrollId查看是否已有评价，如果没有，则展示全部，如果有则展示已评价的
        EnrollCourseComment courseComment = enrollCourseCommentDao.getEnrollCourseComment(enrollId, courseId, studentId);
        if (courseComment != null) {
            StudentCourseCommentListDto.convertDto(courseComment, dto);
            List<CourseTeacherDetailDto> teachers = dto.getTeachers();
            // Throws the same business error as generateCommentContent when the merged form has no
            // subtype groups.
            if(!CollectionUtils.isNotEmpty(teachers)){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "评价窗口还未开启");
            }
            for (CourseTeacherDetailDto teacher : teachers) {
                Long subTypeId = teacher.getSubTypeId();
                List<CourseTeacherDto> comments = teacher.getTeachers();
                if (CollectionUtils.isNotEmpty(comments)) {
                    for (CourseTeacherDto comment : comments) {
                        List<StudentTeacherComment> studentComments = studentTeacherCommentDao.getTeacherCommentListByCommentId(
                                courseComment.getId(), comment.getTeacherId(), subTypeId);
                        if (CollectionUtils.isNotEmpty(studentComments)) {
                            // If several rows match the same review, teacher and subtype, only the
                            // first one returned is used.
                            StudentTeacherComment studentComment = studentComments.get(0);
                            String commentContent = studentComment.getComment();
                            if (StringUtils.isNotBlank(commentContent)) {
                                comment.setComment(JacksonUtil.str2Obj(commentContent, CommentForTeacherDto.class));
                            }
                        }
                    }
                }
            }
            // The stored assistant JSON replaces the assistant built by newAssistant. When it is
            // blank, the assistant read from the student record stays in the form.
            String assistantComment = courseComment.getAssistantComment();
            if (StringUtils.isNotBlank(assistantComment)) {
                dto.setAssistant(JacksonUtil.str2Obj(assistantComment, StudentAssistantDto.class));
            }

        }
        return dto;
    }

    /**
     * Walks from enrolled lessons to class course details to teacher lessons. An empty result at
     * any of the three steps throws the same business error, so this method never returns null.
     * Teachers and subtypes are each loaded in one batch query and then looked up from maps inside
     * the loop.
     */
    StudentCourseCommentListDto generateCommentContent(Long studentId, Long enrollId, Long courseId) throws JsonParseException, JsonMappingException, IOException {
        // 根据enrollId获取排课班级id
        List<EnrollStudentLesson> enrollLessons = enrollStudentLessonDao.getEnrollCourseLessons(enrollId, courseId);
        if (CollectionUtils.isNotEmpty(enrollLessons)) {
            Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(enrollLessons, "classCourseDetailId");
            List<ClassCourseDetail> details = classCourseDetailDao.getByIds(classCourseDetailIds);
            if (CollectionUtils.isNotEmpty(details)) {
                Set<Long> lessonIds = BaseUtils.getPropertiesList(details, "lessonId");
                List<OrgTeacherLesson> lessons = orgTeacherLessonDao.queryByLessonIds(lessonIds);
                if (CollectionUtils.isNotEmpty(lessons)) {
                    Map<Long, User> teacherCache = getAndCacheTeacher(BaseUtils.getPropertiesList(lessons, "teacherId"));
                    Map<Long, CourseSubType> subTypeCache = getAndCacheSubType(
                            BaseUtils.getPropertiesList(lessons, "subTypeId"));

                    StudentCourseCommentListDto dto = StudentCourseCommentListDto.newDto();
                    Map<Long, List<CourseTeacherDto>> teachers = Maps.newHashMap();
                    CourseTeacherDto teacherDto = null;
                    Set<String> subCache = Sets.newHashSet();
                    for (OrgTeacherLesson lesson : lessons) {
                        Long subTypeId = lesson.getSubTypeId();
                        Long teacherId = lesson.getTeacherId();
                        // The key collapses repeated lessons. Teacher 7 teaching subtype 3 in four
                        // lessons yields the single entry "7_3", while the same teacher in subtype
                        // 4 gets a second entry under that subtype.
                        String key = teacherId + "_" + subTypeId;
                        if (subCache.contains(key)) {
                            continue;
                        }
                        User teacher = teacherCache.get(teacherId);
                        CourseSubType subType = subTypeCache.get(subTypeId);

                        teacherDto = new CourseTeacherDto();
                        // Every entry starts with an empty CommentForTeacherDto, so a form with no
                        // stored review still has a comment object for each teacher.
                        teacherDto.setComment(new CommentForTeacherDto());
                        teacherDto.setHeadImg(teacher.getPic());
                        teacherDto.setId(null);
                        teacherDto.setMobile(teacher.getMobile());
                        teacherDto.setSubTypeId(subTypeId);
                        teacherDto.setSubTypeName(subType.getName());
                        teacherDto.setTeacherId(teacherId);
                        teacherDto.setTeacherName(teacher.getName());

                        // Groups entries by subtype id; within a group, entries keep the order in
                        // which the teacher lessons were returned.
                        if (teachers.containsKey(subTypeId)) {
                            teachers.get(subTypeId).add(teacherDto);
                        } else {
                            teachers.put(subTypeId, Lists.newArrayList(teacherDto));
                        }

                        subCache.add(key);
                    }

                    List<CourseTeacherDetailDto> subList = Lists.newArrayList();
                    // Iterates a HashMap, so the order of subtype groups in the form is not fixed.
                    for (Long subTypeId : teachers.keySet()) {
                        CourseSubType subType = subTypeCache.get(subTypeId);
                        CourseTeacherDetailDto subDto = new CourseTeacherDetailDto();
                        subDto.setSubTypeId(subType.getId());
                        subDto.setSubTypeName(subType.getName());
                        subDto.setTeachers(teachers.get(subTypeId));
                        subList.add(subDto);
                    }

                    dto.setTeachers(subList);
                    // The assistant is null when the student has none; see newAssistant.
                    dto.setAssistant(newAssistant(studentId));

                    // Loads only the id and name columns of the course.
                    Course course = courseDao.getById(courseId, "id", "name");
                    dto.setCourseId(courseId);
                    dto.setCourseName(course.getName());
                    dto.setEnrollId(enrollId);

                    return dto;
                } else {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "评价窗口还未开启");
                }
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "评价窗口还未开启");
            }

        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "评价窗口还未开启");
    }

    /**
     * Returns null unless the student's assistantId is above zero. Otherwise it builds an entry
     * with an empty CommentForAssistantDto and the assistant user's picture, mobile and name.
     */
    StudentAssistantDto newAssistant(Long studentId) {
        Student student = studentDao.getById(studentId);
        StudentAssistantDto dto = null;
        if (student.getAssistantId() > 0) {
            User user = userDao.getById(student.getAssistantId());
            dto = new StudentAssistantDto();
            dto.setComment(new CommentForAssistantDto());
            dto.setHeadImg(user.getPic());
            dto.setId(null);
            dto.setMobile(user.getMobile());
            dto.setTeacherId(user.getId());
            dto.setTeacherName(user.getName());
        }
        return dto;
    }

    /**
     * Loads all teachers in one query, so the lesson loop does map lookups instead of one query
     * per lesson.
     */
    Map<Long, User> getAndCacheTeacher(Collection<Long> teacherIds) {
        List<User> users = userDao.getByIds(teacherIds);
        return BaseUtils.listToMap(users, "id");
    }

    /**
     * Loads all subtypes in one query for the same map lookups.
     */
    Map<Long, CourseSubType> getAndCacheSubType(Collection<Long> subTypeIds) {
        List<CourseSubType> subTypes = courseSubTypeDao.getByIds(subTypeIds);
        return BaseUtils.listToMap(subTypes, "id");
    }

    /**
     * Runs in one transaction that rolls back on any exception, so a failure while writing teacher
     * rows also discards the parent review row. A non-null id is rejected, and so is a second
     * submission for the same enrollment, course and student, both with the same error; a stored
     * review is therefore never changed here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdateComment(Long studentId, StudentCourseCommentListDto params)
            throws JsonGenerationException, JsonMappingException, IOException {
        Long id = params.getId();

        // 存在id就是修改，不存在id就是添加
        if (id != null) {
            // 修改操作，不允许修改
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不支持的操作");
        } else {
            EnrollCourseComment comment = enrollCourseCommentDao.getEnrollCourseComment(params.getEnrollId(),
                    params.getCourseId(), studentId);
            if (comment != null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不支持的操作");
            }
            save(studentId, params);
        }
    }

    /**
     * 保存评价
     * @param studentId
     * @param params
     * @throws JsonGenerationException
     * @throws JsonMappingException
     * @throws IOException
     */
    void save(Long studentId, StudentCourseCommentListDto params) throws JsonGenerationException, JsonMappingException, IOException {
        // The student id and name come from the stored student record, not from the submitted
        // form.
        Student student = studentDao.getById(studentId);
        EnrollCourseComment comment = params.toPo(params);
        comment.setStudentId(student.getId());
        comment.setStudentName(student.getName());
        // The parent is saved before the child rows because each child stores comment.getId() as
        // its link to the parent.
        enrollCourseCommentDao.save(comment);
        List<CourseTeacherDetailDto> subTypes = params.getTeachers();
        StudentTeacherComment studentComment = null;
        List<StudentTeacherComment> saveList = Lists.newArrayList();
        // Writes one StudentTeacherComment per teacher in each subtype group. Two teachers under
        // one subtype and one under another give three rows, written in a single saveAll.
        for (CourseTeacherDetailDto subType : subTypes) {
            List<CourseTeacherDto> teachers = subType.getTeachers();
            for (CourseTeacherDto teacher : teachers) {
                studentComment = new StudentTeacherComment();
                // The teacher's CommentForTeacherDto is stored as a JSON string, which
                // getEnrollCourseComment and searchComments parse back.
                studentComment.setComment(JacksonUtil.obj2Str(teacher.getComment()));
                studentComment.setCommentId(comment.getId());
                studentComment.setSubTypeId(teacher.getSubTypeId());
                studentComment.setSubTypeName(teacher.getSubTypeName());
                studentComment.setTeacherId(teacher.getTeacherId());
                studentComment.setTeacherName(teacher.getTeacherName());
                saveList.add(studentComment);
            }
        }
        studentTeacherCommentDao.saveAll(saveList);
    }

    /**
     * 修改评价
     * @param params
     */
    void edit(StudentCourseCommentListDto params) {
        // do nothing
    }

    /**
     * Works in two steps. An assistantId or a non-blank query first selects matching review ids,
     * and if none match, an empty list is returned without querying teacher rows. The paged
     * teacher-row query then combines those ids with teacherId and subTypeId; when neither first
     * filter is given, the id set passed to it is empty.
     */
    @Override
    public List<SearchCommentForTeacherDto> searchComments(SearchCommentForTeacherParams params, PageDto pageDto)
            throws JsonParseException, JsonMappingException, IOException {
        // 1、如果助教id和query有值，则先根据助教id和query查询评价表，如果助教id和query都没有，则不查询
        
        Set<Long> commentIds = Sets.newHashSet();
        if (params.getAssistantId() != null || StringUtils.isNotBlank(params.getQuery())) {
            List<EnrollCourseComment> courseComments = enrollCourseCommentDao.searchEnrollComments(params.getAssistantId(), params.getQuery());
            if (!CollectionUtils.isNotEmpty(courseComments)) {
                // 如果上述条件有值，但是查询不到评价，则返回空列表
                return Lists.newArrayList();
            }
            commentIds = BaseUtils.getPropertiesList(courseComments, "id");
        }
        
        // 2、查询学生评价老师表
        List<StudentTeacherComment> teacherComments = studentTeacherCommentDao.searchCommentByParams(commentIds, params.getTeacherId(), params.getSubTypeId(), pageDto);
        List<SearchCommentForTeacherDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(teacherComments)) {
            // 3、查询评价列表
            commentIds = BaseUtils.getPropertiesList(teacherComments, "commentId");
            Map<Long, EnrollCourseComment> cache = getAndCacheComments(commentIds);
            
            SearchCommentForTeacherDto dto = null;
            for (StudentTeacherComment teacherComment : teacherComments) {
                dto = new SearchCommentForTeacherDto();
                Long commentId = teacherComment.getCommentId();
                // A teacher row whose parent review is not found is still returned, with only its
                // own fields filled.
                if (cache.containsKey(commentId)) {
                    SearchCommentForTeacherDto.toDto(cache.get(commentId), dto);
                    Long assistantId = cache.get(commentId).getAssistantId();
                    // Runs one user query per result row, loading only id and name; a missing user
                    // leaves the assistant name unset.
                    User assistant = userDao.getById(assistantId, "id", "name");
                    if (assistant != null) {
                        dto.setAssistantName(assistant.getName());
                    }
                }
                dto.setId(teacherComment.getId());
                // Parses the JSON stored by save back into a CommentForTeacherDto.
                dto.setCommentForTeacher(JacksonUtil.str2Obj(teacherComment.getComment(), CommentForTeacherDto.class));
                dto.setSubTypeName(teacherComment.getSubTypeName());
                dto.setTeacherName(teacherComment.getTeacherName());
                
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Loads all parent reviews in one query and maps them for lookup by id.
     */
    Map<Long, EnrollCourseComment> getAndCacheComments(Collection<Long> commentIds) {
        List<EnrollCourseComment> comemnts = enrollCourseCommentDao.getByIds(commentIds);
        return BaseUtils.listToMap(comemnts, "id");
    }

}
