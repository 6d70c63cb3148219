/*
 * Manages campus records: id and name lists, paged search by name, detail lookup, create or edit,
 * and guarded deletion. saveOrUpdate picks edit or save by whether an id is present, inside one
 * transaction. Both paths reject a name already used by another school. Deletion runs delBefore,
 * which refuses a school that still has rooms, students or clues, staff or classes, and calls
 * delById only after every check passes.
 */
package com.ixtavan.wedo.sal.system.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassSchoolDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.system.dao.RoomDetailDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.dao.UserSchoolDao;
import com.ixtavan.wedo.sal.system.dto.SchoolListResp;
import com.ixtavan.wedo.sal.system.service.SchoolService;
import com.beust.jcommander.internal.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SchoolServiceImpl implements SchoolService{
	@Autowired
	private SchoolDao schoolDao;
	@Autowired
	private RoomDetailDao roomDetailDao;
	@Autowired
	private StudentDao studentDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private UserSchoolDao userSchoolDao;
	@Autowired
	private ClassSchoolDao classSchoolDao;

	
	/**
	 * All schools are loaded and deleted ones are dropped in memory by their isDel value, not in
	 * the query.
	 */
	@Override
	public List<IdAndNameDto> getIdAnNames() {
		List<School> schools = schoolDao.getAll(new String[]{"id","name"});
		List<IdAndNameDto> result = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(schools)){
			IdAndNameDto item = null;
			for(School school : schools){
				if(school.getIsDel()==DeleteStatus.NORMAL.getValue()){
					item = new IdAndNameDto();
					item.setId(school.getId());
					item.setName(school.getName());
					result.add(item);
				}
			}
		}
		return result;
	}


	/**
	 * Each matching row on the page is turned into a response by SchoolListResp.convertToDto.
	 */
	@Override
	public List<SchoolListResp> getSchools(String name, PageDto pageDto) {
		List<School> schools = schoolDao.querySchoolByName(name, pageDto);
		
		List<SchoolListResp> result = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(schools)){
			for(School school : schools){
				SchoolListResp item = SchoolListResp.convertToDto(school);							
				
				result.add(item);
			}
		}
		return result;
	}


	/**
	 * Only an existing school that is not deleted reaches the checks; otherwise the not-found
	 * error is thrown.
	 */
	@Override
	public void delSchool(Long schoolId) {
		School school = schoolDao.getById(schoolId);
		if(school != null && school.getIsDel() == DeleteStatus.NORMAL.getValue()){
			delBefore(schoolId);
			List<RoomDetail> roomDetails = roomDetailDao.getRoomsBySchoolId(schoolId);
			if(CollectionUtils.isNotEmpty(roomDetails)){
				throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"已关联教室的校区不允许删除");
			}
			schoolDao.delById(schoolId);
		}else{
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"校区不存在或已经被删除");
		}
	}
	
	/**
	 * Checks run in a fixed order (rooms, students or clues, staff, classes) and the first hit
	 * throws, so a school with both rooms and staff reports only the rooms.
	 */
	void delBefore(Long schoolId){
//		查看是否已有教室
		List<RoomDetail> roomDetails = roomDetailDao.getRoomsBySchoolId(schoolId);
		if(CollectionUtils.isNotEmpty(roomDetails)){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"已关联教室的校区不允许删除");
		}
		
//		查看是否已有线索/学员
		int studentOrClue = studentDao.getStudentCountBySchoolId(schoolId, null);
		if(studentOrClue > 0){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"已关联线索、学员的校区不允许删除");
		}
		
		
		// The staff count query takes a set of school ids, so the single id is wrapped in a
		// one-element set.
		int userCount = userSchoolDao.getUserCountBySchoolIds(Sets.newHashSet(schoolId));
		if(userCount>0){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"已关联员工的校区不允许删除");
		}
		
		int classCount = classSchoolDao.getClassCountBySchoolId(schoolId);
		if(classCount>0){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"已关联班级的校区不允许删除");
		}
	}


	/**
	 * Any non-null id, including 0, is sent to edit; only a null id creates a school, and any
	 * exception rolls back.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class
			)
	public Long saveOrUpdate(SchoolListResp detail) {
		Long id = detail.getId();
		if(id != null){
			edit(detail);
		}else{
			id = save(detail);
		}
		return id;
	}
	
	/**
	 * Other schools are searched by the new name with this school's own id excluded, so keeping
	 * the current name passes.
	 */
	void edit(SchoolListResp detail){
		List<School> schools = schoolDao.querySchoolByNameAndExcludeId(detail.getName(), Sets.newHashSet(detail.getId()));
		if(CollectionUtils.isNotEmpty(schools)){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "名称为【"+detail.getName()+"】的校区已存在");
		}
		
		School school = schoolDao.getById(detail.getId());
		if(school != null&& school.getIsDel() == DeleteStatus.NORMAL.getValue()){
			Date now = new Date();
			school.setUpdateTime(now);
			// updateTime is set first and left out of the copy, so it keeps now; other copied
			// properties reach the table only if they are in the column list below.
			BeanUtils.copyProperties(detail, school,new String[]{"createTime","updateTime"});
			schoolDao.update(school, new String[]{"name","color","province","city","county","address","updateTime"});
		}else{
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "校区不存在或已经被删除");
		}
	}
	
	Long save(SchoolListResp detail){
		// No ids are passed for exclusion here, so any school bearing the name blocks creation.
		List<School> schools = schoolDao.querySchoolByNameAndExcludeId(detail.getName(), null);
		if(CollectionUtils.isNotEmpty(schools)){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"名称为【"+detail.getName()+"】的校区已存在");
		}
		
		// convertToPo builds the entity, and the id read back after save is returned.
		School school = detail.convertToPo();
		schoolDao.save(school);
		return school.getId();
	}


	/**
	 * Only a missing row throws; a school marked deleted is still returned.
	 */
	@Override
	public SchoolListResp getDetail(Long schoolId) {
		School school = schoolDao.getById(schoolId);
		if(school != null){
			return SchoolListResp.convertToDto(school);
		}else{
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"校区不存在或已被删除");
		}
	}
	
	/**
	 * Searches without paging and reads only the id and name columns; the list made first is
	 * replaced by the one collect returns.
	 */
	@Override
    public Collection<IdAndNameDto> fuzzyQuery(String query) {
        List<School> schools = schoolDao.querySchoolByName(query,null,"id", "name");
        Collection<IdAndNameDto> result = Lists.newArrayList();
        result = CollectionUtils.collect(schools, new Transformer<School,IdAndNameDto>() {
            @Override
            public IdAndNameDto transform(School input) {
                IdAndNameDto item = new IdAndNameDto();
                item.setId(input.getId());
                item.setName(input.getName());
                return item;
            }
        });
        return result;
    }
	
}
