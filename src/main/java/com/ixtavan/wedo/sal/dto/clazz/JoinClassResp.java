/*
 * Lombok data holder for a join result: student, class and two course collections.
 */
package com.ixtavan.wedo.sal.dto.clazz;

import com.ixtavan.wedo.common.model.IdAndNameAndMobileDto;
import com.ixtavan.wedo.common.model.IdAndNameRemarkDto;

import lombok.Data;

import java.util.Collection;

@Data
public class JoinClassResp {
    private IdAndNameAndMobileDto student;
    private IdAndNameRemarkDto clazz;
    private Collection<JoinClassCourseResp> classCourses;
    /**
     * Shares JoinClassCourseResp with classCourses, so only the field tells them apart.
     */
    private Collection<JoinClassCourseResp> enrollCoruses;
}
