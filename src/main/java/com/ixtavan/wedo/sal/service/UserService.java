/*
 * Declares staff-user operations that a class must implement: filtered paged search, detail and
 * WeChat profile reads, save or update, delete, status change, password change and keyword lookup.
 * The openId lookup, WeChat unbinding and avatar change mirror the teacher service with a
 * parent-style id. It only fixes signatures, so the behaviour comes from the implementing class.
 */
package com.ixtavan.wedo.sal.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.model.IdAndNameAndMobileDto;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.dto.StaffDetailDto;
import com.ixtavan.wedo.sal.dto.UserAddReq;
import com.ixtavan.wedo.sal.dto.UserListResp;
import com.ixtavan.wedo.sal.dto.wechat.WechatUserInfoDto;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.List;

public interface UserService {

    /**
     * The role is a string and the class types and school ids are passed as collections of ids.
     */
    List<UserListResp> searchUserByParams(String roleType, Collection<Long> classTypes, Collection<Long> schoolIds, PageDto pageDto);

    StaffDetailDto getUserDetail(Long userId);

    WechatUserInfoDto getWechatUserInfo(Long userId);

    /**
     * One method covers both insert and update and returns a Long, taking the school id and mobile
     * apart from the request.
     */
    Long saveOrUpdate(UserAddReq userAddReq, Long schoolId, String mobile);

    void delUser(Long userId);

    void disableUser(Long userId, Integer status);

    /**
     * Takes the old and new password together with the mobile and returns a Long.
     */
    Long modifyPassword(String mobile, String oldPassword, String newPassword);

    Collection<IdAndNameAndMobileDto> fuzzyQuery(String keyword);

    /**
     * Returns the same WeChat profile DTO that getWechatUserInfo returns, but looks it up by
     * openId instead of user id.
     */
    public WechatUserInfoDto getUserByOpenId(String openId);

	public com.ixtavan.wedo.dal.user.po.User getAndUpdateTeacher(String openId, String unionId);

	/**
	 * Takes a primitive long, so null cannot be passed.
	 */
	public void unbindWechat(long parentId);

	/** 修改头像 */
	public void modifyHeadImg(long parentId, String headImage);

	/** 修改密码 */
	public void modifyPwd(String password, String newPassword) throws NoSuchAlgorithmException, InvalidKeySpecException;
}
