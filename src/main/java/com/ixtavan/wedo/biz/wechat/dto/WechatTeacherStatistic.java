/*
 * Holds a teacher statistic result. Both lists start empty so callers can append without null
 * checks.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import com.beust.jcommander.internal.Lists;

import java.util.List;

import lombok.Data;

@Data
public class WechatTeacherStatistic {
    private List<PhaseTypeDuration> durations = Lists.newArrayList();
    private List<WechatLessonGroupByClass> classes = Lists.newArrayList();
}
