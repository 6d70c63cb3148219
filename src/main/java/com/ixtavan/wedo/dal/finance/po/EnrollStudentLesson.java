/*
 * Row bean for the enroll_student_lesson table. It ties an enrollment and student to a class,
 * course, sub-type and class course detail, with a number, a join time and type, a status and
 * consumed prices, all exposed through Lombok @Data.
 */
package com.ixtavan.wedo.dal.finance.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "enroll_student_lesson")
public class EnrollStudentLesson {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "class_course_detail_id")
    private Long classCourseDetailId;
    @Column(name = "class_id")
    private Long classId;
    @Column(name = "class_name")
    private String className;
    /**
     * consumPrice and originConsumPrice are separate nullable Longs; this class derives neither
     * from the other.
     */
    @Column(name = "consum_price")
    private Long consumPrice;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "course_name")
    private String courseName;
    @Column(name = "enroll_id")
    private Long enrollId;
    @Column(name = "join_time")
    private Date joinTime;
    @Column(name = "join_type")
    private int joinType;
    /**
     * number is a primitive int, so an unset row reads 0 rather than null.
     */
    @Column(name = "number")
    private int number;
    @Column(name = "origin_consum_price")
    private Long originConsumPrice;
    @Column(name = "status")
    private int status;
    @Column(name = "student_id")
    private Long studentId;
    @Column(name = "student_name")
    private String studentName;
    @Column(name = "sub_type_id")
    private Long subTypeId;
    @Column(name = "sub_type_name")
    private String subTypeName;
}
