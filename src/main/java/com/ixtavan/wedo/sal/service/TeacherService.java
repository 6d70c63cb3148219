/*
 * Declares the teacher operations that a class must implement: paged search and keyword lookup,
 * delete, status change, edit and detail reads, and WeChat account linking keyed by openId. It
 * only fixes signatures, so the behaviour comes from the implementing class.
 */
package com.ixtavan.wedo.sal.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.model.IdAndNameAndMobileDto;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.dto.EditTeacherDto;
import com.ixtavan.wedo.sal.dto.TeacherListResp;
import com.ixtavan.wedo.sal.dto.wechat.WechatUserInfoDto;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public interface TeacherService {

    List<TeacherListResp> searchTeacherByParams(Long userId, Integer status, String keywords, PageDto pageDto);

    void deleteTeacher(Long teacherId);

    void disableTeacher(Long teacherId, Integer status);

    void editTeacher(EditTeacherDto editStaffDto);

    /**
     * Declares Jackson's parse and mapping exceptions and IOException, so callers must catch or
     * rethrow them.
     */
    EditTeacherDto getDetail(Long teacherId) throws JsonParseException, JsonMappingException, IOException;

    Collection<IdAndNameAndMobileDto> fuzzyQuery(String keyword, PageDto pageDto);

    WechatUserInfoDto getTeacherByOpenId(String openId);

    /**
     * Returns the persistence entity User rather than a DTO, unlike getTeacherByOpenId.
     */
    User getAndUpdateTeacher(String openId, String unionId);

    /**
     * The id is a primitive long, so a null id cannot be passed, unlike the Long ids above.
     */
    void unbindWechat(long teacherId);

    void modifyHeadImg(long teacherId, String headImage);
}
