/*
 * Describes a classroom that extends IdAndNameDto's id and name with school, capacity and status
 * fields, given explicit accessors, and validate checks the fields a room needs before saving.
 */
package com.ixtavan.wedo.sal.system.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * With callSuper false, equals and hashCode ignore the inherited id and name, so two rooms
 * differing only by those compare equal.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
public class RoomDetailListDto extends IdAndNameDto {

	private Long schoolId;

	private String schoolName;

	private int capacity;

	private int status;

	private String statusStr;

	public void validate(){
		// The blank check runs first, so getName() is non-null before the next line reads its
		// length.
		Preconditions.checkArgument(StringUtils.isNotBlank(getName()), "教室名称不能为空");
		Preconditions.checkArgument(getName().length() <= 20, "教室名称不能超过【20】字符");
		Preconditions.checkArgument(schoolId != null && schoolId > 0, "请选择教室所属校区");
		// Capacity runs from 1 to BizConf.MAX_ROOM_CAPACITY, so the default 0 of an unset int
		// fails here.
		Preconditions.checkArgument(capacity >= 1 && capacity <= BizConf.MAX_ROOM_CAPACITY, "教室容量必须大于等于【1】小于等于【1000】");
	}

	public Long getSchoolId() {
		return schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public int getCapacity() {
		return capacity;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusStr() {
		return statusStr;
	}

	public void setSchoolId(Long schoolId) {
		this.schoolId = schoolId;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatusStr(String statusStr) {
		this.statusStr = statusStr;
	}
}
