package com.ixtavan.wedo.sal.common.service;

import com.ixtavan.wedo.common.model.IdAndNameAndHeadImgageDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.user.po.User;

import java.util.List;
import java.util.Set;

/**
 * User hierarchy and role-type lookups. Subordinate lookups reject a null or non-positive id as
 * not logged in, while checkIfSubordinate answers false instead.
 */
public interface UserCommonService {
	/*
	 * 获取某个用户下面的所有管理用户
	 */
	List<User> getSubordinateList(Long userId);
	
	/*
	 * 从上面获得的管理用户转到前台展示的信息
	 */
	List<IdAndNameDto> getSubordinateInfo(Long userId);
	
	/*
	 * 判断两个用户的上下级关系
	 */
	boolean checkIfSubordinate(Long superior, Long subordinate);
	
	/**
	 * 查询用户是否是某个用户类型
	 * @param userId
	 * @param typeName
	 * @return
	 */
	public boolean isRoleTypeUser(Long userId, String typeName);
	
	/**
	 * 根据用户类型名称查询用户
	 * @param typeName 
	 * @return
	 */
	public List<User> getUsersByRoleType(String typeName,String... queryProps);
	
	/**
	 * 查询某个属于某个角色类型的用户的模糊搜索
	 * @param typeName
	 * @param name
	 * @param queryProps
	 * @return
	 */
	public List<User> getFuzzByRoleType(String typeName,String name,String... queryProps);
	
	/**
	 * 根据角色类型名称来获取人员的信息
	 * @param typeName
	 * @return
	 */
	List<IdAndNameDto> getUserInfoByTypeName(String typeName);
	
	/**
	 * Matches name fuzzily within the role type; a blank picture becomes a default head image.
	 */
	List<IdAndNameAndHeadImgageDto> getUserInfoByTypeName(String typeName, String name);
	
	/*
	 * 通过用户id获取对应权限
	 */
	public Set<String> queryUserPermission(Long userId);
	
	/**
	 * 获取所有的角色的信息
	 * @return
	 */
	List<IdAndNameDto> getRolInfo();
}
