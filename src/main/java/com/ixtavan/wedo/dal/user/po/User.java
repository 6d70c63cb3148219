/*
 * Entity for the user table: name, mobile, password, picture, school, user type, phase type,
 * status, display flag, supervisor and WeChat open id, plus creator and timestamps.
 */
package com.ixtavan.wedo.dal.user.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "user")
public class User {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private Long creatorId;
    @Column(name = "creator_name")
    private String creatorName;
    /**
     * isDisplay, phaseType and status are primitive ints defaulting to 0, while userType is a Long
     * and may be null.
     */
    @Column(name = "is_display")
    private int isDisplay;
    @Column(name = "mobile")
    private String mobile;
    @Column(name = "name")
    private String name;
    @Column(name = "password")
    private String password;
    @Column(name = "phase_type")
    private int phaseType;
    @Column(name = "pic")
    private String pic;
    @Column(name = "school_id")
    private Long schoolId;
    @Column(name = "status")
    private int status;
    /**
     * The column is named superVisor exactly, unlike the snake_case names around it, and
     * superVisorName below is its own column.
     */
    @Column(name = "superVisor")
    private Long superVisor;
    @Column(name = "super_visor_name")
    private String superVisorName;
    @Column(name = "update_time")
    private Date updateTime;
    @Column(name = "user_type")
    private Long userType;
    @Column(name = "weixin_open_id")
    private String weixinOpenId;
}
