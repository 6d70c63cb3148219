/*
 * Entity for room_detail: a named room with a capacity, belonging to a school through schoolId,
 * with a status and a delete flag.
 */
package com.ixtavan.wedo.dal.system.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "room_detail")
public class RoomDetail {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * capacity is a primitive int, so an unset room reports capacity 0.
     */
    @Column(name = "capacity")
    private int capacity;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "is_del")
    private int isDel;
    @Column(name = "name")
    private String name;
    @Column(name = "school_id")
    private Long schoolId;
    @Column(name = "status")
    private int status;
    @Column(name = "update_time")
    private Date updateTime;
}
