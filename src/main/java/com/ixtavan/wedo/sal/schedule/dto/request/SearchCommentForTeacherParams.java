/*
 * Carries search filters for teacher comments: teacher, assistant, course type, keyword and page
 * number. It has no checks or logic.
 */
package com.ixtavan.wedo.sal.schedule.dto.request;

import lombok.Data;

@Data
public class SearchCommentForTeacherParams {

    /**
     * 老师ID
     */
    private Long teacherId;

    /**
     * 助教ID
     */
    private Long assistantId;

    /**
     * 课程类别
     */
    private Long subTypeId;

    /**
     * 关键词
     */
    private String query;

    /**
     * 页码
     */
    private Integer pageNum;
}
