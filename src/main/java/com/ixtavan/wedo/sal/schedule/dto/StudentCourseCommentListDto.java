/*
 * Carries a student's evaluation of one enrolled course: its teachers, assistant, course
 * arrangement, focus skills, overall satisfaction and proposal. validate checks the required
 * parts. toPo turns an instance into an EnrollCourseComment record, storing the assistant, course
 * and skill list as JSON strings. convertDto does the reverse for course, skills, satisfaction and
 * proposal. newDto gives an instance whose assistant and course are already non-null.
 */
package com.ixtavan.wedo.sal.schedule.dto;

import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.dal.office.dto.CommentForAssistantDto;
import com.ixtavan.wedo.dal.office.dto.CommentForCourseDto;
import com.ixtavan.wedo.dal.office.po.EnrollCourseComment;
import com.beust.jcommander.internal.Lists;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class StudentCourseCommentListDto {
    private Long id; 
    /**
     * Starts empty, so validate rejects the DTO until at least one teacher group is added.
     */
    private List<CourseTeacherDetailDto> teachers = Lists.newArrayList();
    private StudentAssistantDto assistant;
    private CommentForCourseDto course;
    private Long courseId;
    private String courseName;
    private Long enrollId;
    private List<Integer> focusSkill = Lists.newArrayList();
    /**
     * Boxed so that a missing rating stays null and validate can reject it.
     */
    private Integer satisifacationDegree;
    /**
     * Defaults to an empty string rather than null, so an omitted proposal is stored as "".
     */
    private String proposal = "";
    
    /**
     * Pre-filling assistant and course means their null checks in validate always pass for DTOs
     * built here.
     */
    public static StudentCourseCommentListDto newDto(){
        StudentCourseCommentListDto dto = new StudentCourseCommentListDto();
        dto.setAssistant(new StudentAssistantDto());
        dto.setCourse(new CommentForCourseDto());
        return dto;
     }
    
    
    /**
     * Reads only from the argument, not from this instance; teachers and id are not written to the
     * record.
     */
    public EnrollCourseComment toPo(StudentCourseCommentListDto dto){
        EnrollCourseComment comment = new EnrollCourseComment();
        comment.setAssistantComment(JacksonUtil.obj2Str(dto.getAssistant()));
        // Dereferences the assistant, which validate guarantees is non-null when it runs first.
        comment.setAssistantId(dto.getAssistant().getTeacherId());
        comment.setCourseArrangeComment(JacksonUtil.obj2Str(dto.getCourse()));;
        comment.setCourseId(dto.getCourseId());
        comment.setCourseName(dto.getCourseName());
        // One Date serves both timestamps, so a new record's create and update times are equal.
        Date now = new Date();
        comment.setCreateTime(now);
        comment.setEnrollId(dto.getEnrollId());
        comment.setFocusSkill(JacksonUtil.obj2Str(dto.getFocusSkill()));
        // The record number is the JVM nanoTime value written as a decimal string.
        comment.setNumber(System.nanoTime()+"");
        comment.setProposal(dto.getProposal());
        comment.setSatisifacationDegree(dto.getSatisifacationDegree());
        comment.setUpdateTime(now);
        return comment;
    }
    

    /**
     * Copies only course, focus skills, satisfaction and proposal; other target fields keep their
     * current values.
     */
    public static void convertDto(EnrollCourseComment source,StudentCourseCommentListDto target) throws JsonParseException, JsonMappingException, IOException{
        String courseComment = source.getCourseArrangeComment();
        // A blank stored string leaves the target's existing course untouched, such as the empty
        // one from newDto.
        if(StringUtils.isNotBlank(courseComment)){
            target.setCourse(JacksonUtil.str2Obj(courseComment,CommentForCourseDto.class));
        }
        String fs = source.getFocusSkill();
        // Parses the stored JSON array back into integers, for example "[1,3,2]" becomes [1, 3,
        // 2].
        if(StringUtils.isNotBlank(fs)){
            target.setFocusSkill(JacksonUtil.str2List(fs, Integer.class));
        }
        target.setSatisifacationDegree(source.getSatisifacationDegree());
        // Copied without a blank check, so a null source proposal replaces the "" default with
        // null.
        target.setProposal(source.getProposal());
    }
    
    /**
     * Builds a sample with one teacher group, an assistant and skills [1,3,2], then prints its
     * JSON form.
     */
    public static void main(String[] args) {
        StudentCourseCommentListDto dto = new StudentCourseCommentListDto();
        List<CourseTeacherDetailDto> teachers = Lists.newArrayList();
        CourseTeacherDetailDto teacher = new CourseTeacherDetailDto();
        teacher.setSubTypeId(1L);
        teacher.setSubTypeName("口语");
        List<CourseTeacherDto> tt = Lists.newArrayList();
        CourseTeacherDto st = new CourseTeacherDto();
        tt.add(st);
        teacher.setTeachers(tt);
        teachers.add(teacher);
        StudentAssistantDto sa = new StudentAssistantDto();
        CommentForAssistantDto sc = new CommentForAssistantDto();
        sa.setComment(sc);
        sa.setHeadImg("http://img.example/sample_head.jpeg");
        sa.setId(1L);
        sa.setMobile("13800000000");
        sa.setTeacherId(1L);
        sa.setTeacherName("示例助教");
        dto.setAssistant(sa );
        dto.setTeachers(teachers);
        CommentForCourseDto course = new CommentForCourseDto();
        dto.setCourse(course );
        dto.setProposal("意见建议");
        dto.setFocusSkill(Lists.newArrayList(1,3,2));
        System.out.println(JacksonUtil.obj2Str(dto));
    }
    
    /**
     * Checks run in order and the first failure throws a PARAM_ERROR BusinessException with its
     * own message; focus skills and proposal are never checked.
     */
    public void validate(){
        // All three course identifiers must be present; a blank name counts as missing.
        if(courseId == null || enrollId == null || StringUtils.isBlank(courseName)){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请选择课程");
        }
        if(assistant == null){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请评价助教");
        }
        if(course == null){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请对课程安排做评价");
        }
        if(satisifacationDegree == null){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请对这次学习做一个整体评价");
        }
        if(CollectionUtils.isEmpty(teachers)){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请对这次学习的老师做评价");
        }
    }
    
}
