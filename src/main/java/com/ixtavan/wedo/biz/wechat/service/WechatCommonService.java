/*
 * Batch lookups that turn collections of lesson or class ids into WeChat view objects. Any
 * Collection is accepted, so lists or sets both work.
 */
package com.ixtavan.wedo.biz.wechat.service;

import com.ixtavan.wedo.biz.wechat.dto.WechatClassInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatLessonInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentInfo;

import java.util.Collection;
import java.util.List;

public interface WechatCommonService {

    List<WechatLessonInfo> getLessonInfosByLessonIds(Collection<Long> lessonIds);

    List<WechatClassInfo> getClassInfosByClassIds(Collection<Long> classIds);

    List<WechatStudentInfo> getStudentByLessonIds(Collection<Long> lessonIds);

}
