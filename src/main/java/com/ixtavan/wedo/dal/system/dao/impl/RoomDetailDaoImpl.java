/*
 * Implements RoomDetailDao with the sqlbuilder, treating rooms as soft-deleted: removal sets isDel
 * to DeleteStatus.DELETED, and every read except the load inside removeRooms filters on isDel
 * being NORMAL. Listings can be narrowed by school, by status or by a substring of the name, and
 * paged through PageDto. Status changes and removals load the row first and then write it back
 * with update.
 */
package com.ixtavan.wedo.dal.system.dao.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.enums.RoomStatus;
import com.ixtavan.wedo.dal.system.dao.RoomDetailDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class RoomDetailDaoImpl extends JdbcTemplateDaoSupport<RoomDetail> implements RoomDetailDao {

	@Override
	public boolean hasRoom(String name) {
		SingleSqlBuilder<RoomDetail> builder = createSqlBuilder();
		// Matches the exact name among non-deleted rooms only.
		builder.eq("name", name);
		builder.eq("isDel", DeleteStatus.NORMAL.getValue());
		// Turns the select into a count of ids, so a single number comes back; a null count is
		// treated as no room.
		builder.count("id");
		Integer count = queryForObject(builder, Integer.class);
		return (count != null && count > 0);
	}

	@Override
	public void removeRooms(List<Long> ids) {
		SingleSqlBuilder<RoomDetail> builder = createSqlBuilder();
		builder.in("id", ids);
		// Loads every listed room and updates each one on its own, so n ids cost one select plus n
		// updates; ids with no row are skipped.
		List<RoomDetail> list = queryList(builder);
		for (RoomDetail detail : list) {
			detail.setIsDel(DeleteStatus.DELETED.getValue());
			update(detail);
		}
	}

	@Override
	public List<RoomDetail> load(PageDto pageDto) {
		SingleSqlBuilder<RoomDetail> builder = createSqlBuilder();
		builder.setPage(pageDto);
		builder.eq("isDel", DeleteStatus.NORMAL.getValue());
		return queryList(builder);
	}

	@Override
	public List<RoomDetail> queryRoomDetail(Long schoolId, Integer status, PageDto pageDto) {
		SingleSqlBuilder<RoomDetail> builder = createSqlBuilder();
		// A schoolId of null or 0 means no school filter.
		if (null != schoolId && 0 != schoolId) {
			builder.eq("schoolId", schoolId);
		}
		// Status is applied only when RoomStatus recognizes it; an unknown value lists rooms of
		// all statuses instead of none.
		if (null != status && RoomStatus.contains(status)) {
			builder.eq("status", status);
		}
		builder.eq("isDel", DeleteStatus.NORMAL.getValue());
		// Newest rooms come first.
		builder.desc("createTime");
		builder.setPage(pageDto);
		return queryList(builder);
	}

	@Override
	public List<RoomDetail> getRoomsBySchoolId(long schoolId) {
		SingleSqlBuilder<RoomDetail> builder = createSqlBuilder();
		builder.eq("schoolId", schoolId);
		// Only rooms in RoomStatus.NORMAL are returned, whereas getRoomsCountBySchoolId counts
		// non-deleted rooms of any status.
		builder.eq("status", RoomStatus.NORMAL.getStatus());
		builder.eq("isDel", DeleteStatus.NORMAL.getValue());
		return queryList(builder);
	}
	
	@Override
	public long getRoomsCountBySchoolId(long schoolId) {
		SingleSqlBuilder<RoomDetail> builder = createSqlBuilder();
		builder.eq("schoolId", schoolId);
		builder.eq("isDel", DeleteStatus.NORMAL.getValue());
		builder.count("id");

		Long count = this.queryForObject(builder, Long.class);
		// A null count becomes 0.
		return (count == null ? 0L : count);
	}

	@Override
	public void forbidden(long id, int status) {
		SingleSqlBuilder<RoomDetail> builder = createSqlBuilder();
		builder.eq("id", id);
		builder.eq("isDel", DeleteStatus.NORMAL.getValue());
		RoomDetail detail = uniqueResult(builder);
		// Deleted or missing rooms are left alone; the new status is written by a full update of
		// the loaded row.
		if (null != detail) {
			detail.setStatus(status);
			update(detail);
		}
	}

	@Override
	public List<RoomDetail> fuzzyQuery(String query, Long schoolId, PageDto pageDto) {
		SingleSqlBuilder<RoomDetail> builder = createSqlBuilder();
		
		// A blank query skips the name filter; otherwise a query of ab matches any name containing
		// ab.
		if (StringUtils.isNotBlank(query)) {
            builder.like("name", query, MatchMode.ANYWHERE);
        }
		
		if (schoolId != null) {
			builder.eq("schoolId", schoolId);
		}

		// A null pageDto leaves the result unpaged.
		if (pageDto != null) {
			builder.setPage(pageDto);
		}
		builder.eq("isDel", DeleteStatus.NORMAL.getValue());
		return queryList(builder);
	}

}
