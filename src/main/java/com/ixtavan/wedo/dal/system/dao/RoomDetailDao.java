/*
 * Declares RoomDetail persistence: exact-name existence checks, soft removal, paged and filtered
 * listings, a per-school listing and count, a status change through forbidden, and a name search.
 */
package com.ixtavan.wedo.dal.system.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;

import java.util.List;

public interface RoomDetailDao extends CommonDao<RoomDetail> {

	public boolean hasRoom(String name);

	public void removeRooms(List<Long> ids);

	public List<RoomDetail> load(PageDto pageDto);

	public List<RoomDetail> queryRoomDetail(Long schoolId, Integer status, PageDto pageDto);
	
	public List<RoomDetail> getRoomsBySchoolId(long schoolId);

	/**
	 * Sets the status of the non-deleted room with this id; nothing changes if none matches.
	 */
	public void forbidden(long id, int status);

	public long getRoomsCountBySchoolId(long schoolId);

	public List<RoomDetail> fuzzyQuery(String query, Long schoolId, PageDto pageDto);
}
