package com.ixtavan.wedo.dal.finance.po;

import lombok.Data;

/**
 * One sub-type entry of an enrolled course; a JSON list of these is stored in
 * EnrollCourse.courseDetail, so this is not a table.
 */
@Data
public class EnrollCourseDetail {
    private Long id;
    private Long subTypeId;
    private String subTypeName;
    /**
     * Number of lessons of this sub-type.
     */
    private int amount;
}
