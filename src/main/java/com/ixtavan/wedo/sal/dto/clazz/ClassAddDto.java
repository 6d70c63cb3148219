/*
 * Holds the input for creating a class and turns it into a persistence entity. validate() checks
 * the fields with Guava Preconditions, which throw IllegalArgumentException carrying the given
 * message at the first failed check. convertToPo() copies the name, type, limit, dates and remark
 * into a new Class entity with an empty code and the unscheduled status. The chosen courses and
 * schools are only checked for presence and are not copied into the entity.
 */
package com.ixtavan.wedo.sal.dto.clazz;

import com.ixtavan.wedo.common.enums.ClassStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class ClassAddDto extends IdAndNameDto{

	private Integer countLimit; // 数量限制
	private Long startTime; // 开课开始日期
	/**
	 * Defaults to the ONEvN course type when the caller sets none.
	 */
	private int classType = CourseType.ONEvN.getType(); // 班级类型
	private Long endTime; // 开课开始日期结束日期
	private String remark; // 备注信息
	private List<? extends IdAndNameDto> courses;
	private List<? extends IdAndNameDto> schools;

	public com.ixtavan.wedo.dal.edu.po.Class convertToPo(){
		Date now = new Date();
		com.ixtavan.wedo.dal.edu.po.Class po = new com.ixtavan.wedo.dal.edu.po.Class();

		po.setCode("");
		po.setClassType(classType);
		po.setCountLimit(countLimit);
		po.setCreateTime(now);
		po.setUpdateTime(now);
		// Epoch millisecond values become Dates, and a null bound stays null.
		po.setEndTime(endTime == null ? null : new Date(endTime));
		po.setStartTime(startTime == null ? null : new Date(startTime));
		po.setName(getName());
		po.setRemark(remark);
		po.setStatus(ClassStatus.UN_SCHEDULE.getStatus());
		return po;
	}

	public void validate() {
		// Failing here on null stops the unboxing in the range check below from throwing a
		// NullPointerException.
		Preconditions.checkArgument(countLimit != null && countLimit > 0, "班级人数限制不能为空");
		Preconditions.checkArgument(StringUtils.isNotBlank(getName()) && getName().length()<=20,"班级名称不能为空并且长度不能超过【20】");
		// Accepts 1 through 1000 inclusive, so 1000 passes and 1001 fails.
		Preconditions.checkArgument(countLimit > 0 && countLimit <= 1000,"班级人数限制0~1000");
        if(startTime != null && endTime != null){
            // Equal start and end times also fail.
            Preconditions.checkArgument(endTime > startTime, "开班日期必须小于结束日期");
        }
        if(StringUtils.isNotBlank(remark)) {
            // The check is strict less-than, so at most 99 characters pass.
            Preconditions.checkArgument(remark.length() < 100, "备注信息长度【100】字符以内");
        }
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(schools), "请选择校区");
		Preconditions.checkArgument(CollectionUtils.isNotEmpty(courses), "请选择课程");
	}

}
