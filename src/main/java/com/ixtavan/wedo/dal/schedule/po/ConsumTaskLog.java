/*
 * Row type for the consum_task_log table, holding a start and end time, an execution count and
 * time, a status, a remark and a key string. Lombok @Data supplies getters, setters, equals,
 * hashCode and toString.
 */
package com.ixtavan.wedo.dal.schedule.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "consum_task_log")
public class ConsumTaskLog {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "end_time")
    private Date endTime;
    /**
     * A primitive int, so an unset count is 0 rather than null.
     */
    @Column(name = "execute_count")
    private int executeCount;
    @Column(name = "execute_time")
    private Date executeTime;
    @Column(name = "remark")
    private String remark;
    @Column(name = "start_time")
    private Date startTime;
    /**
     * Also primitive, so a fresh instance carries status 0.
     */
    @Column(name = "status")
    private int status;
    @Column(name = "uniq_key")
    private String uniqKey;
    @Column(name = "update_time")
    private Date updateTime;
}
