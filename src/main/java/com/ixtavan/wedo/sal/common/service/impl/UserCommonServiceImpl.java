/*
 * Answers user-hierarchy and role questions by combining the user DAO with the permission
 * component's role services. Subordinate lookups walk the supervisor tree downward one level at a
 * time, while checkIfSubordinate climbs it upward one user at a time. Role-type lookups first
 * resolve user ids through UserRoleService and then load those users, and the DTO methods reduce
 * the users to id and name, plus a head image, for display. The class holds no state beyond its
 * injected collaborators.
 */
package com.ixtavan.wedo.sal.common.service.impl;

import com.ixtavan.component.permission.enums.RoleType;
import com.ixtavan.component.permission.po.Role;
import com.ixtavan.component.permission.service.RoleService;
import com.ixtavan.component.permission.service.UserRoleService;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameAndHeadImgageDto;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.common.service.UserCommonService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserCommonServiceImpl implements UserCommonService{

	@Autowired
	private UserDao userDao;
	
	@Autowired
	private UserRoleService userRoleService;
	
	@Autowired
	private RoleService roleService;
	@Override
	public List<User> getSubordinateList(Long userId) {
		// Missing or non-positive ids are treated as no logged-in user and raise BusinessException
		// rather than returning an empty list.
		if(userId == null || userId <= 0) {
			throw new BusinessException(WedoErrorCode.NO_LOGIN);
		}
		
		// set holds the ids of the level being expanded; it starts with the requesting user alone,
		// who is never added to the result.
		Set<Long> set = Sets.newHashSet();
		set.add(userId);
		List<User> list = Lists.newArrayList();
		List<User> subList = Lists.newArrayList();
		
		// Each pass fetches the direct subordinates of every id in set, appends them, and makes
		// their ids the next level; e.g. user 1 yields users 2 and 3, then their reports, until a
		// level comes back empty.
		do {
			subList = userDao.getSubordinateListByIds(set,null);
			if(CollectionUtils.isNotEmpty(subList)) {
				list.addAll(subList);
				// The frontier is replaced only when subList is non-empty, so the loop condition
				// tests the same list that was just fetched.
				set = BaseUtils.getPropertiesList(subList, "id");
			}
		}while(CollectionUtils.isNotEmpty(subList));
		return list;
	}

	@Override
	public List<IdAndNameDto> getSubordinateInfo(Long userId) {
		// Invalid ids propagate the BusinessException from getSubordinateList.
		List<User> users = getSubordinateList(userId);
		List<IdAndNameDto> dtos = Lists.newArrayList();
		if(CollectionUtils.isEmpty(users)) {
			return dtos;
		}
		
		for(User user: users) {
			IdAndNameDto dto = new IdAndNameDto();
			dto.setId(user.getId());
			dto.setName(user.getName());
			dtos.add(dto);
		}
		return dtos;
	}
	
	@Override
	public boolean isRoleTypeUser(Long userId, String typeName) {
		Preconditions.checkArgument(userId!=null, "userId is null");
		Preconditions.checkArgument(StringUtils.isNotBlank(typeName), "typeName is empty");
		return userRoleService.isExtUser(userId, typeName);
	}

	@Override
	public List<User> getUsersByRoleType(String typeName,String... queryProps) {
		Preconditions.checkArgument(StringUtils.isNotBlank(typeName), "typeName is empty");
		// Role membership is resolved to ids first; an empty id set returns an empty list without
		// querying users.
		Set<Long> userIds = userRoleService.getUsersByExt(typeName);
		if(CollectionUtils.isEmpty(userIds)) {
			return Lists.newArrayList();
		}
		return userDao.getUsersByIds(userIds,queryProps);
	}

	@Override
	public List<User> getFuzzByRoleType(String typeName, String name,String... queryProps) {
		Preconditions.checkArgument(StringUtils.isNotBlank(typeName), "typeName is empty");
		Set<Long> userIds = userRoleService.getUsersByExt(typeName);
		if (CollectionUtils.isEmpty(userIds)) {
			return Lists.newArrayList();
		}
		return userDao.getUsersByIds(userIds,name,queryProps);
	}

	@Override
	public List<IdAndNameDto> getUserInfoByTypeName(String typeName) {
		// Only id and name are requested because the DTO uses nothing else.
		List<User> users = getUsersByRoleType(typeName,"id","name");
		List<IdAndNameDto> dtos = Lists.newArrayList();
		if(CollectionUtils.isEmpty(users)) {
			return dtos;
		}
		
		for(User user: users) {
			IdAndNameDto dto = new IdAndNameDto();
			dto.setId(user.getId());
			dto.setName(user.getName());
			dtos.add(dto);
		}
		return dtos;
	}
	
	@Override
	public List<IdAndNameAndHeadImgageDto> getUserInfoByTypeName(String typeName, String name) {

		// Matches users by name within the role type and also requests pic for the head image.
		List<User> users = getFuzzByRoleType(typeName,name,"id","name","pic");
		List<IdAndNameAndHeadImgageDto> dtos = Lists.newArrayList();
		if(CollectionUtils.isEmpty(users)) {
			return dtos;
		}
		for(User user: users) {
			IdAndNameAndHeadImgageDto dto = new IdAndNameAndHeadImgageDto();
			dto.setId(user.getId());
			dto.setName(user.getName());
			String pic = user.getPic();
			// Blank pictures fall back to a fixed default image address so every DTO carries an
			// image.
			if(StringUtils.isBlank(pic)){
				pic = "http://img.example/23337934_kbztpb9x.jpeg";
			}
			dto.setHeadImage(pic);
			dtos.add(dto);
		}
		return dtos;
	}
	
	@Override
	public List<IdAndNameDto> getRolInfo() {
		List<Role> roles = roleService.getAllRoles(new String[]{"id","name"});
		List<IdAndNameDto> dtos = Lists.newArrayList();
		if(CollectionUtils.isEmpty(roles)) {
			return dtos;
		}
		
		for(Role role : roles){
			
			// Roles whose name equals the SYSTEM role type label are left out of the returned
			// list.
			if(role.getName().equals(RoleType.SYSTEM.getLabel())){
				continue;
			}
			
			IdAndNameDto dto = new IdAndNameDto();
			dto.setId(role.getId());
			dto.setName(role.getName());
			dtos.add(dto);
		}
		
		return dtos;
	}

	@Override
	public boolean checkIfSubordinate(Long superior, Long subordinate) {
		if(superior == null || superior <= 0) {
			return false;
		}
		if(subordinate == null || subordinate <= 0) {
			return false;
		}
		
		// A user counts as their own subordinate, so (5, 5) returns true without any query.
		if(superior.longValue() == subordinate.longValue()) {
			return true;
		}
		
		//否则沿上级链向上查找
		boolean ret = false;
		// Climbs from subordinate through each supervisor until it meets superior (true) or
		// reaches a user that is missing or has no positive supervisor (false); e.g. chain 9 to 7
		// to 5 with superior 5 returns true after two lookups.
		while(true) {
			User user = userDao.getNormalUserById(subordinate);
			if(user == null || user.getSuperVisor() == null || user.getSuperVisor() <= 0) {
				break;
			}
			
			if(user.getSuperVisor().longValue() == superior.longValue()) {
				ret = true;
				break;
			}else {
				subordinate = user.getSuperVisor();
			}
		}
		return ret;
	}

	@Override
	public Set<String> queryUserPermission(Long userId) {
		// Delegates straight to UserRoleService without checking userId here.
		return userRoleService.queryUserPermission(userId);
	}



}
