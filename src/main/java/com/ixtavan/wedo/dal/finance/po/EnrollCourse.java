/*
 * Maps one row of the enroll_course table, tying an enrollment to a course with its subject, type,
 * level, price, discount and payment amounts, lock state and refund flag. The sqlbuilder
 * annotations bind each field to its column, and Lombok generates the accessors, toString, equals
 * and hashCode.
 */
package com.ixtavan.wedo.dal.finance.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;
import com.ixtavan.wedo.common.constant.BizConf;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "enroll_course")
@Data
@ToString
@EqualsAndHashCode
public class EnrollCourse {
    /**
     * Generated on insert; equals and hashCode include it, so an unsaved copy and its saved row
     * compare unequal.
     */
    @Id
    @GeneratedValue
    private Long id;

    @Column(name = "enroll_id")
    private Long enrollId;

    @Column(name = "course_id")
    private Long courseId;//课程id

    @Column(name = "course_name")
    private String courseName;

    @Column(name = "course_detail")
    private String courseDetail;//课程

    @Column(name = "subject_id")
    private Long subjectId;//学科

    @Column(name = "subject_name")
    private String subjectName;

    @Column(name = "course_type")
    private int courseType; //课程类型，一对一1 班课2

    @Column(name = "course_level")
    private int courseLevel;

    @Column(name = "course_price")
    private Long coursePrice;

    @Column(name = "discount_type")
    private int discountType;

    @Column(name = "discount_money")
    private Long discountMoney;

    @Column(name = "real_pay")
    private Long realPay;

    @Column(name = "need_pay")
    private Long needPay;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;

    @Column(name = "is_lock")
    private int isLock; //是否锁定，锁定1，默认、报名锁定0

    @Column(name = "lock_class_id")
    private Long lockClassId;//锁定班级

    /**
     * Starts at BizConf.FALSE, so a newly built row counts as not refunded unless set otherwise.
     */
    @Column(name = "is_refund")
    private int isRefund = BizConf.FALSE;
}
