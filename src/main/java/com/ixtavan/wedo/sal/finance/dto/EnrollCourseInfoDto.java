package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.sal.dto.CourseListResp;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.BeanUtils;

/**
 * The catalogue course behind a refund, shown as the course list shows it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EnrollCourseInfoDto extends CourseListResp {

    public static EnrollCourseInfoDto convertToDto(Course source) {
        EnrollCourseInfoDto target = new EnrollCourseInfoDto();
        BeanUtils.copyProperties(CourseListResp.convertToDto(source), target);
        return target;
    }
}
