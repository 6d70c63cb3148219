/*
 * Builds a course list row from a Course entity. Bean copying fills the matching fields. The
 * level, type and status codes are resolved through their enums to display labels. For ONEvN and
 * ONEvG courses only, the stored price in fen is converted to yuan. For other types price stays
 * null, and convertToDto does not fill subjectName or content.
 */
package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.CourseStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.edu.po.Course;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class CourseListResp extends IdAndNameDto {

	//科目
	private Long subjectId;

	private String subjectName;
	
	//所属阶段
	private int courseLevel;
	
	private String courseLevelStr;
	
	//标签名字
	private String tagName;
	
	//课程类型
	private int courseType;
	
	private String courseTypeStr;
	
	private String content;
	
	//价格(单位:元)
	private Double price;
	
	//状态
	private int status;
	
	private String statusStr;
	
	//Course => CourseListResp
	//数据库单位：分，前端单位：元
	public static CourseListResp convertToDto(Course source) {

		CourseListResp target = new CourseListResp();
		// price is excluded because the entity holds fen as a Long while this DTO holds yuan as a
		// Double. It is set only by the conversion below.
		BeanUtils.copyProperties(source, target, new String[] {"price"});
		
		//枚举转文案
		target.setCourseLevelStr(PhaseType.get(source.getCourseLevel()).getLabel());
		target.setCourseTypeStr(CourseType.get(source.getCourseType()).getLabel());
		target.setStatusStr(CourseStatus.get(source.getStatus()).getLabel());
		
		//把数据库单位：分，转换为前端单位：元
		if(source.getCourseType() == CourseType.ONEvN.getType() || source.getCourseType() == CourseType.ONEvG.getType()) {
			Long sourcePrice = source.getPrice();
			// The division keeps 2 decimal places, so 1250 fen becomes 12.5 yuan at 100 fen per
			// yuan.
			Double newPrice = BaseUtils.divided(Long.parseLong(sourcePrice+""), BizConf.ONE_YUAN_TO_FEN, 2);
			target.setPrice(newPrice);
		}
		
		return target;
	}
}
