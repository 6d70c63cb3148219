/*
 * Contract for class management: searching, saving and deleting classes, enrolling students,
 * scheduling, quitting and resetting. Joining involves joinClass, which turns a JoinClassDto into
 * a JoinClassResp describing the student, class and courses. It also involves joinConfirm, which
 * takes a JoinClassReq listing chosen lessons, and preJoin, which takes a class and student pair.
 * The teacher schedule rule is read by getClassTeacherScheduleRule and written by
 * saveScheduleRule, and applySchdule takes only a class id.
 */
package com.ixtavan.wedo.sal.service.clazz;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.IdAndNameRemarkDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassAddDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassListDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassScheduleRuleDto;
import com.ixtavan.wedo.sal.dto.clazz.ClassStudentListDto;
import com.ixtavan.wedo.sal.dto.clazz.EnrollStudentLessonResp;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassDto;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassReq;
import com.ixtavan.wedo.sal.dto.clazz.JoinClassResp;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface ClassService {
    List<ClassListDto> searchClass(final String name, final Integer type, final Collection<Integer> gradeIds,
                                   final Date startTime, final Date endTime, final PageDto page);

    void saveOrUpdate(ClassAddDto classAddDto);

    /**
     * Both declared Jackson exceptions extend IOException, so catching IOException covers every
     * declared failure.
     */
    JoinClassResp joinClass(JoinClassDto joinClassDto) throws JsonParseException, JsonMappingException, IOException;

    void joinConfirm(JoinClassReq joinClassReq);

    void applySchdule(Long classId);

    void delClass(Long classId);

    List<ClassStudentListDto> getClassStudentList(Long classId, String studentName, PageDto page);

    /**
     * Declares the same Jackson exceptions as joinClass.
     */
    ClassScheduleRuleDto getClassTeacherScheduleRule(Long classId) throws JsonParseException, JsonMappingException, IOException;

    void saveScheduleRule(ClassScheduleRuleDto scheduleRule);

    void quitClass(Long classId, Long lessonId);

    /**
     * Overloads: the two-argument form names no student or course, and this form names class,
     * student, course and lesson.
     */
    void quitClass(Long classId, Long studentId, Long courseId, Long lessonId);

    ClassListDto getClassDetail(Long classId);

    List<EnrollStudentLessonResp> getClassLessons(Long classId, Long courseId, Long studentId);

    void insertClass(Long classId, Long courseId);

    void preJoin(Long classId, Long studentId);

    void reset(Long classId, Integer courseNum);

    List<IdAndNameDto> getCoursesForOption(Long subjectId, String query);

    List<IdAndNameRemarkDto> fuzzyQuery(String keyword, Collection<Integer> gradeIds);
}
