/*
 * Lombok data holder grouping lessons under one class's id, name and code.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

@Data
public class WechatLessonGroupByClass
{
    private Long classId;
    private String className;
    private String classCode;
    /**
     * Starts as an empty list, so it is not null unless a setter passes null.
     */
    private List<WechatLessonInfo> lessons = Lists.newArrayList();
}
