/*
 * Maps a row of table class, each field to the column named in its @Column, with @Id marking the
 * key; Lombok's @Data supplies accessors.
 */
package com.ixtavan.wedo.dal.edu.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

/**
 * Within this package the simple name Class means this type, not java.lang.Class, so code here
 * must write java.lang.Class for reflection.
 */
@Entity
@Data
@Table(name = "class")
public class Class {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "apply_schedule_time")
    private Date applyScheduleTime;
    /**
     * classType, countLimit and status are primitive ints, so unset they read 0 rather than null,
     * unlike the Long and Date fields.
     */
    @Column(name = "class_type")
    private int classType;
    @Column(name = "code")
    private String code;
    @Column(name = "count_limit")
    private int countLimit;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "default_room_id")
    private Long defaultRoomId;
    @Column(name = "end_time")
    private Date endTime;
    @Column(name = "name")
    private String name;
    @Column(name = "remark")
    private String remark;
    @Column(name = "start_time")
    private Date startTime;
    @Column(name = "status")
    private int status;
    @Column(name = "update_time")
    private Date updateTime;
}
