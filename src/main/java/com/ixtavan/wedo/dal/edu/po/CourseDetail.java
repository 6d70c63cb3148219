/*
 * Row bean for the course_detail table, with one Lombok @Data field per column, linking a course
 * to a sub-type and subject with an amount, price and course type.
 */
package com.ixtavan.wedo.dal.edu.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "course_detail")
public class CourseDetail {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * amount is a primitive int, so it reads 0 until set, while the Long columns below start as
     * null.
     */
    @Column(name = "amount")
    private int amount;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "course_type")
    private int courseType;
    @Column(name = "price")
    private Long price;
    @Column(name = "sub_type_id")
    private Long subTypeId;
    @Column(name = "sub_type_name")
    private String subTypeName;
    @Column(name = "subject_id")
    private Long subjectId;
}
