/*
 * Groups the enrollment, enrolled-course, course and lock-class ids of one entry, set together
 * through the all-arguments constructor.
 */
package com.ixtavan.wedo.dal.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@AllArgsConstructor
@ToString
public class LockCourseListDto {
    private Long enrollId;
    private Long enrollCourseId;
    private Long courseId;
    private Long lockClassId;
}
