/*
 * Request body for adding a course. validate rejects a request with no course items or with an
 * item id chosen twice. copy writes the fields onto a Course entity. It converts the price from
 * yuan to fen only for the ONEvN and ONEvG course types and stores 0 for every other type.
 */
package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.edu.po.Course;

import java.util.Collection;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;

@Data
public class CourseAddReq extends IdAndNameDto {
	//科目
	private Long subjectId;
	
	//所属阶段
	private int courseLevel;
	
	//标签名字
	private String tagName = "";
	
	//课程类型
	private int courseType;
	
	//状态
	private int status;
	
	//价格(单位:元)
	private Double price;
	
	//课程单项
	private Collection<IdAndNumDto> individual;
	
	//数据库单位：分，前端单位：元
	public void copy(Course course){
		// id and name come from the inherited IdAndNameDto.
		course.setId(super.getId());
		course.setName(super.getName());
		course.setSubjectId(this.subjectId);
		course.setCourseLevel(this.courseLevel);
		course.setTagName(this.tagName);
		course.setCourseType(this.courseType);
		course.setStatus(this.status);
		// Only these two course types carry a price. For a course of either type, 12.5 yuan
		// becomes 1250 fen at 100 fen per yuan.
		if(this.courseType == CourseType.ONEvN.getType() || this.courseType == CourseType.ONEvG.getType()) {
			course.setPrice(Long.parseLong(BaseUtils.multiply(this.price, BizConf.ONE_YUAN_TO_FEN)+""));
		} else {
			course.setPrice(0L);
		}
	}
	
	public void validate(){
		// A null or empty item collection is rejected before any id is read.
		if(CollectionUtils.isEmpty(individual)) {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请设置课程单项");
		}

		// Collecting the ids into a Set drops repeats. Items with ids 3, 3 and 5 give the set {3,
		// 5}, whose size 2 is below 3, so a duplicate is reported.
		Set<Long> subTypeIds = BaseUtils.getPropertiesList(individual, "id");
		if(subTypeIds.size()<individual.size()) {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能重复选择单项");
		}
		
	}
}
