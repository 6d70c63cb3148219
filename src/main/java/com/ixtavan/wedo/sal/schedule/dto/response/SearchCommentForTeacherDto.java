/*
 * Carries one student course comment for display. toDto copies plain columns from an
 * EnrollCourseComment entity and parses its JSON text columns into nested DTOs and a skill list.
 * main prints the JSON form of a list holding one item with empty nested objects. toDto leaves id,
 * teacherName, subTypeName, assistantName and commentForTeacher untouched, so callers must fill
 * those separately.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.dal.office.dto.CommentForAssistantDto;
import com.ixtavan.wedo.dal.office.dto.CommentForCourseDto;
import com.ixtavan.wedo.dal.office.dto.CommentForTeacherDto;
import com.ixtavan.wedo.dal.office.po.EnrollCourseComment;
import com.ixtavan.wedo.sal.schedule.dto.StudentAssistantDto;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import lombok.Data;

@Data
public class SearchCommentForTeacherDto {

    private Long id;
    private String studentName;
    private String number;
    private Long createTime;
    private String courseName;
    private int satisifacationDegree;
    private String proposal;
    private String teacherName;
    private String subTypeName;
    private CommentForTeacherDto commentForTeacher;
    private List<Integer> focusSkills;
    private String assistantName;
    private CommentForAssistantDto commentForAssistant;
    private CommentForCourseDto commentForCourse;

    /**
     * Writes into the dto it is given and returns that same object. createTime must be non-null
     * because getTime() is called on it, and JSON parse failures surface as the declared
     * exceptions.
     */
    public static SearchCommentForTeacherDto toDto(EnrollCourseComment comment, SearchCommentForTeacherDto dto)
            throws JsonParseException, JsonMappingException, IOException {
        // The assistant column holds a serialized StudentAssistantDto, and only its nested comment
        // is kept.
        dto.setCommentForAssistant(
                JacksonUtil.str2Obj(comment.getAssistantComment(), StudentAssistantDto.class).getComment());
        dto.setCommentForCourse(
                JacksonUtil.str2Obj(comment.getCourseArrangeComment(), CommentForCourseDto.class));
        dto.setNumber(comment.getNumber());
        dto.setCourseName(comment.getCourseName());
        dto.setSatisifacationDegree(comment.getSatisifacationDegree());
        // focusSkill is stored as JSON text and parsed into a list of Integer values.
        dto.setFocusSkills(JacksonUtil.str2List(comment.getFocusSkill(), Integer.class));
        dto.setCreateTime(comment.getCreateTime().getTime());
        dto.setProposal(comment.getProposal());
        dto.setStudentName(comment.getStudentName());
        return dto;
    }

    /**
     * Builds a sample list whose one item has empty nested objects and an empty skill list, then
     * prints it through JacksonUtil.obj2Str.
     */
    public static void main(String[] args) {
        List<SearchCommentForTeacherDto> result = Lists.newArrayList();
        SearchCommentForTeacherDto item = new SearchCommentForTeacherDto();
        CommentForTeacherDto commentForTeacher = new CommentForTeacherDto();
        item.setCommentForTeacher(commentForTeacher);
        CommentForAssistantDto commentForAssistant = new CommentForAssistantDto();
        item.setCommentForAssistant(commentForAssistant);
        CommentForCourseDto commentForCourse = new CommentForCourseDto();
        item.setCommentForCourse(commentForCourse);
        item.setFocusSkills(Lists.newArrayList());
        result.add(item);
        System.out.println(JacksonUtil.obj2Str(result));
    }
}
