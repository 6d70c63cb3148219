/*
 * Manages classroom records: paged listing with school names, single lookup, create or edit,
 * delete, status changes and a name search. The listing gathers the rooms' school ids and resolves
 * all names with one batch query through getAndCacheSchool, not one query per room. Edits, deletes
 * and status changes first load the room and check its delete flag. Deletion first asks delBefore
 * whether lessons were scheduled in the room, and only then sets the delete flag.
 */
package com.ixtavan.wedo.sal.system.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.RoomStatus;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.system.dao.RoomDetailDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.sal.system.dto.RoomDetailListDto;
import com.ixtavan.wedo.sal.system.service.RoomDetailService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoomDetailServiceImpl implements RoomDetailService{
	@Autowired
	private RoomDetailDao roomDetailDao;
	@Autowired
	private SchoolDao schoolDao;
	@Autowired
	private OrgClassLessonDao orgClassLessonDao;
	
	/**
	 * Returns one page of rooms filtered by school and status, or an empty list, never null, when
	 * nothing matches.
	 */
	@Override
	public List<RoomDetailListDto> searchRoomByParams(Long schoolId, Integer status, PageDto pageDto) {
		List<RoomDetail> rooms = roomDetailDao.queryRoomDetail(schoolId, status, pageDto);
		List<RoomDetailListDto> result = Lists.newArrayList();
		
		if(CollectionUtils.isNotEmpty(rooms)){
			// The ids come back as a Set, so rooms sharing a school add one id: rooms in schools
			// 3, 3 and 5 query ids {3, 5}.
			Set<Long> schoolIds = BaseUtils.getPropertiesList(rooms, "schoolId");
			Map<Long,School> cache = getAndCacheSchool(schoolIds);
			
			RoomDetailListDto item = null;
			for(RoomDetail room : rooms){
				item = new RoomDetailListDto();
				item.setCapacity(room.getCapacity());
				item.setId(room.getId());
				item.setName(room.getName());
				item.setSchoolId(room.getSchoolId());
				// A room whose school was not returned by the batch query keeps a null school name
				// instead of failing.
				if(cache.containsKey(room.getSchoolId())){
					item.setSchoolName(cache.get(room.getSchoolId()).getName());
				}
				item.setStatus(room.getStatus());
				item.setStatusStr(RoomStatus.getStatus(room.getStatus()).getLabel());
				
				result.add(item);
			}
		}
		
		return result;
	}

	/**
	 * Throws only when no row exists for the id; status and statusStr are left unset here, unlike
	 * in the listing.
	 */
	@Override
	public RoomDetailListDto getDetail(Long id) {
		RoomDetail room = roomDetailDao.getById(id);
		if(room != null){
			RoomDetailListDto result = new RoomDetailListDto();
			result.setCapacity(room.getCapacity());
			result.setId(room.getId());
			result.setName(room.getName());
			result.setSchoolId(room.getSchoolId());
			School school = schoolDao.getById(room.getSchoolId());
			if(school != null){
				result.setSchoolName(school.getName());
			}
			return result;
		}else{
			throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "教室不存在或已被删除");
		}
	}
	
	/**
	 * Reads only the id and name columns and keys the schools by id; an empty result gives an
	 * empty map, so callers can use containsKey without a null check.
	 */
	Map<Long,School> getAndCacheSchool(Collection<Long> schoolIds){
		List<School> schools = schoolDao.getByIds(schoolIds, new String[]{"id","name"});
		Map<Long,School> cache = Maps.newHashMap();
		if(CollectionUtils.isNotEmpty(schools)){
			cache = BaseUtils.listToMap(schools, "id");
		}
		return cache;
	}

	/**
	 * A null, zero or negative id creates a room and any positive id edits one, e.g. id 0 or -1
	 * both insert; any exception rolls the transaction back.
	 */
	@Override
	@Transactional(rollbackFor=Exception.class)
	public Long saveOrUpdate(RoomDetailListDto params) {
		Long roomId = params.getId();
		Date now = new Date();
		if(roomId == null || roomId<=0){
			RoomDetail room = new RoomDetail();
			room.setCapacity(params.getCapacity());
			room.setCreateTime(now);
			room.setIsDel(DeleteStatus.NORMAL.getValue());
			room.setName(params.getName());
			room.setSchoolId(params.getSchoolId());
			// New rooms always start in NORMAL status and not deleted, whatever status the caller
			// sent.
			room.setStatus(RoomStatus.NORMAL.getStatus());
			room.setUpdateTime(now);
			
			roomDetailDao.save(room);
			// The returned id is whatever the DAO set on the entity during save.
			roomId = room.getId();
		}else{
			RoomDetail room = roomDetailDao.getById(roomId);
			if(room == null || room.getIsDel()!=DeleteStatus.NORMAL.getValue()){
				throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"教室不存在或已被删除");
			}
			
			// Writes only when capacity, name or school differ, so resubmitting unchanged values
			// leaves updateTime as it was.
			if(room.getCapacity()!=params.getCapacity()
					|| !room.getName().equals(params.getName())
					|| !Objects.equals(room.getSchoolId(), params.getSchoolId())){
				room.setCapacity(params.getCapacity());
				room.setName(params.getName());
				room.setSchoolId(params.getSchoolId());
				room.setUpdateTime(now);
				
				// Only these columns are written, so an edit never changes status or the delete
				// flag.
				roomDetailDao.update(room, new String[]{"capacity","name","schoolId","updateTime"});
			}
		}
		return roomId;
	}

	/**
	 * The lesson check runs before the room is loaded, so a room with scheduled lessons is refused
	 * before its existence is checked; deletion sets isDel to DELETED and keeps the row.
	 */
	@Override
	public void delRoomDetail(Long roomId) {
		delBefore(roomId);
		RoomDetail room = roomDetailDao.getById(roomId);
		if(room != null && room.getIsDel()==DeleteStatus.NORMAL.getValue()){
			room.setIsDel(DeleteStatus.DELETED.getValue());
			room.setUpdateTime(new Date());
			roomDetailDao.update(room, new String[]{"isDel","updateTime"});
		}else{
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"教室不存在或已被删除");
		}
	}
	
	/**
	 * Any lesson count above zero blocks deletion with a business error.
	 */
	void delBefore(Long roomId){
//		查看是否已经排过课
		int count = orgClassLessonDao.getLessonCountInRoom(roomId);
		if(count>0){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"已经排过课节的教室不能删除");
		}
	}

	/**
	 * The given status is stored as is; a soft-deleted room is left unchanged without an error,
	 * while a missing room throws.
	 */
	@Override
	public void disableRoomDetail(Long roomId, int status) {
		RoomDetail room = roomDetailDao.getById(roomId);
		if(room != null){
			if(room.getIsDel()==DeleteStatus.NORMAL.getValue()){
				room.setStatus(status);
				room.setUpdateTime(new Date());
				roomDetailDao.update(room, new String[]{"status","updateTime"});
			}
		}else{
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"教室不存在或已被删除");
		}
	}

	/**
	 * Matches rooms by query within a school, one page at a time, and reduces each to an id and
	 * name pair; no match yields an empty list.
	 */
	@Override
	public Collection<IdAndNameDto> fuzzyQuery(String query, Long schoolId, PageDto pageDto) {
		List<RoomDetail> details = roomDetailDao.fuzzyQuery(query, schoolId, pageDto);
        Collection<IdAndNameDto> result = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(details)){
            result = org.apache.commons.collections4.CollectionUtils.collect(details , new Transformer<RoomDetail,IdAndNameDto>() {
                @Override
                public IdAndNameDto transform(RoomDetail input) {
                    IdAndNameDto dto = new IdAndNameDto();
                    dto.setId(input.getId());
                    dto.setName(input.getName());
                    return dto;
                }
            });
        }
        return result;
	}
}
