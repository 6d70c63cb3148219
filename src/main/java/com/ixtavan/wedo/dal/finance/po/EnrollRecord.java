/*
 * Row bean for the enroll_record table: one enrollment with its student, student snapshot, course
 * ids, prices, payment, channel and enroll types, status and times, mapped field to column and
 * given accessors by Lombok @Data.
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
@Table(name = "enroll_record")
public class EnrollRecord {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "channel_type")
    private int channelType;
    @Column(name = "course_ids")
    private String courseIds;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private Long creatorId;
    @Column(name = "enroll_time")
    private Date enrollTime;
    @Column(name = "enroll_type")
    private int enrollType;
    /**
     * originPrice and realPrice are nullable Longs, so arithmetic on them unboxes and throws
     * NullPointerException when a value is missing.
     */
    @Column(name = "origin_price")
    private Long originPrice;
    @Column(name = "pay_type")
    private int payType;
    @Column(name = "real_price")
    private Long realPrice;
    @Column(name = "remark")
    private String remark;
    /**
     * Unlike the other id fields, schoolId is a primitive long: it reads 0 until set, and passing
     * a null Long to its setter throws NullPointerException on unboxing.
     */
    @Column(name = "school_id")
    private long schoolId;
    @Column(name = "status")
    private int status;
    @Column(name = "student_id")
    private Long studentId;
    @Column(name = "student_snapshot_id")
    private Long studentSnapshotId;
    @Column(name = "update_time")
    private Date updateTime;
}
