/*
 * Row bean for the enroll_refund_record table. It holds one refund with the enrollment and
 * enrolled course it refers to, the course, school and student names, refunded lessons and money,
 * the creator, and the audit time and status.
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
@Table(name = "enroll_refund_record")
public class EnrollRefundRecord {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "audit_time")
    private Date auditTime;
    /**
     * channelType is a nullable Integer here, while EnrollRecord keeps a column of the same name
     * as a primitive int, so copying a null from here into EnrollRecord throws on unboxing.
     */
    @Column(name = "channel_type")
    private Integer channelType;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "course_name")
    private String courseName;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private Long creatorId;
    @Column(name = "creator_name")
    private String creatorName;
    @Column(name = "enroll_course_id")
    private Long enrollCourseId;
    @Column(name = "enroll_id")
    private Long enrollId;
    @Column(name = "mobile")
    private String mobile;
    @Column(name = "pay_type")
    private int payType;
    /**
     * refundLesson, like payType and status, is a primitive int that defaults to 0, whereas
     * refundMoney is a Long that starts as null.
     */
    @Column(name = "refund_lesson")
    private int refundLesson;
    @Column(name = "refund_money")
    private Long refundMoney;
    @Column(name = "school_id")
    private Long schoolId;
    @Column(name = "school_name")
    private String schoolName;
    @Column(name = "status")
    private int status;
    @Column(name = "student_id")
    private Long studentId;
    @Column(name = "student_name")
    private String studentName;
}
