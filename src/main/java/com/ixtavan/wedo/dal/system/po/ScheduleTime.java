/*
 * Entity for schedule_time holding a start and end pair plus a delete flag and timestamps.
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
@Table(name = "schedule_time")
public class ScheduleTime {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "create_time")
    private Date createTime;
    /**
     * endTime and startTime are Strings, not Dates, so ordering and format checks are left to
     * callers.
     */
    @Column(name = "end_time")
    private String endTime;
    @Column(name = "is_del")
    private int isDel;
    @Column(name = "start_time")
    private String startTime;
    @Column(name = "update_time")
    private Date updateTime;
}
