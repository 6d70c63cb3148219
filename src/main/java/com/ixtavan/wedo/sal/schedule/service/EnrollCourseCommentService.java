/*
 * Declares reading, saving and searching of enrolled-course comments. Each method declares checked
 * Jackson parse, mapping and IO exceptions, and the caller must handle them.
 */
package com.ixtavan.wedo.sal.schedule.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.sal.schedule.dto.StudentCourseCommentListDto;
import com.ixtavan.wedo.sal.schedule.dto.request.SearchCommentForTeacherParams;
import com.ixtavan.wedo.sal.schedule.dto.response.SearchCommentForTeacherDto;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Both the read method and the save method take an orgId alongside the comment data.
 */
public interface EnrollCourseCommentService {

    /**
     * 获取报名关联的某一课程的评价信息
     * @param enrollCourseId 针对哪一门课的评价
     * @throws IOException 
     * @throws JsonMappingException 
     * @throws JsonParseException 
     */
    StudentCourseCommentListDto getEnrollCourseComment(Long orgId, Long enrollCourseId, Long teacherId)
            throws JsonParseException, JsonMappingException, IOException;

    /**
     * 保存或更新评论
     * @param assessmentDto
     * @throws IOException 
     * @throws JsonMappingException 
     * @throws JsonGenerationException 
     */
    void saveOrUpdateComment(Long orgId, StudentCourseCommentListDto assessmentDto)
            throws JsonGenerationException, JsonMappingException, IOException;

    /**
     * Returns one page of SearchCommentForTeacherDto rows that match the given parameters. These
     * rows are the type whose toDto parses stored JSON columns, so parse errors can reach the
     * caller.
     */
    List<SearchCommentForTeacherDto> searchComments(SearchCommentForTeacherParams searchCommentForMeParams,
            PageDto pageDto) throws JsonParseException, JsonMappingException, IOException;
    
}
