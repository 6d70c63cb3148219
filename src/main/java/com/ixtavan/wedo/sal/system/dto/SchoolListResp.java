/*
 * Converts between the School row and its list view in both directions with
 * BeanUtils.copyProperties, which copies the properties that match by name and type.
 */
package com.ixtavan.wedo.sal.system.dto;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.wedo.dal.system.po.School;

import java.util.Date;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class SchoolListResp {

	private Long id;

	private String name;

	private String color;

	private String province;

	private String city;

	private String county;

	private String address;

	public static SchoolListResp convertToDto(School school){
		SchoolListResp resp = new SchoolListResp();
		BeanUtils.copyProperties(school, resp);
		return resp;
	}

	public School convertToPo(){
		School school = new School();
		BeanUtils.copyProperties(this, school);
		// The creation and update times share one Date, and the new row starts with the normal
		// delete status.
		Date now = new Date();
		school.setCreateTime(now);
		school.setUpdateTime(now);
		school.setIsDel(DeleteStatus.NORMAL.getValue());
		return school;
	}
}
