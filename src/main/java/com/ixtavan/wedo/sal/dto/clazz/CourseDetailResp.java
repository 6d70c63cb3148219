/*
 * Builds a course detail response from a Course entity. It copies the matching properties except
 * price, sets the price from the stored amount by course type, and adds labels for status, level
 * and type from enum lookups.
 */
package com.ixtavan.wedo.sal.dto.clazz;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.CourseStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.sal.dto.CourseAddReq;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.BeanUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class CourseDetailResp extends CourseAddReq {

	private String subjectName;
	private String statusStr;
	private String courseLevelStr;
	private String courseTypeStr;
	
	public static CourseDetailResp convertPoToDto(Course source) {
		CourseDetailResp dto = new CourseDetailResp();
		// Price is left out here so that only the branch below sets it.
		BeanUtils.copyProperties(source, dto, "price");
		if(source.getCourseType() == CourseType.ONEvN.getType() || source.getCourseType() == CourseType.ONEvG.getType()) {
			// Divides the stored fen amount by the yuan-to-fen constant, kept to two decimal
			// places.
			dto.setPrice(BaseUtils.divided(source.getPrice(), BizConf.ONE_YUAN_TO_FEN, 2));//这里要注意,po 是存的:分(一分钱,而非1元) 
		}else {
			// Every other course type reports a price of zero.
			dto.setPrice(0D);
		}
		dto.setStatusStr(CourseStatus.get(source.getStatus()).getLabel());
		dto.setCourseLevelStr(PhaseType.get(source.getCourseLevel()).getLabel());
		dto.setCourseTypeStr(CourseType.get(source.getCourseType()).getLabel());
		return dto;
	}
}
