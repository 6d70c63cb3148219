/*
 * Builds a course search result from a Course entity. Bean copying fills the fields whose names
 * match. The entity's id and name are then mapped to courseId and courseName, and the level, type
 * and status codes become enum labels. coursePrice is converted from fen to yuan only for ONEvN
 * and ONEvG courses. convertToDto leaves details and subjectName unfilled.
 */
package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.CourseStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.edu.po.Course;

import java.util.List;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class SearchCourseResp {

	// 课程ID
	private Long courseId;

	// 课程名称
	private String courseName;

	// 科目
	private Long subjectId;

	private String subjectName;

	// 所属阶段
	private int courseLevel;

	private String courseLevelStr;

	// 标签名字
	private String tagName;

	// 课程类型
	private int courseType;

	private String courseTypeStr;

	private List<CourseDetailDto> details;
	
	// 价格(单位:元)
	private Double coursePrice;

	// 状态
	private int status;

	private String statusStr;

	public static SearchCourseResp convertToDto(Course source) {

		SearchCourseResp target = new SearchCourseResp();
		// Excluding price keeps the fen value out of the copy. coursePrice is set only by the
		// conversion below.
		BeanUtils.copyProperties(source, target, new String[] { "price" });

		// The entity's id and name have no same-named fields here, so bean copying skips them and
		// they are mapped by hand.
		target.setCourseId(source.getId());
		target.setCourseName(source.getName());
		target.setCourseLevelStr(PhaseType.get(source.getCourseLevel()).getLabel());
		target.setCourseTypeStr(CourseType.get(source.getCourseType()).getLabel());
		target.setStatusStr(CourseStatus.get(source.getStatus()).getLabel());

		// 把数据库单位：分，转换为前端单位：元
		if(source.getCourseType() == CourseType.ONEvN.getType() || source.getCourseType() == CourseType.ONEvG.getType()) {
			Long sourcePrice = source.getPrice();
			// Dividing by fen per yuan with scale 2 turns 99 fen into 0.99 yuan.
			Double newPrice = BaseUtils.divided(Long.parseLong(sourcePrice+""), BizConf.ONE_YUAN_TO_FEN, 2);
			target.setCoursePrice(newPrice);
		}
		
		return target;
	}
}
