/*
 * Lombok data holder for a course: id, name, type with its text, and two nullable counts.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import lombok.Data;

@Data
public class WechatCourseInfo
{
    private Long courseId;
    private String courseName;
    private Integer courseType;
    private String courseTypeStr;
    
    private Integer consumerCount;
    private Integer totalCount;
}
