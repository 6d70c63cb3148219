/*
 * Entity for org_class_lesson describing one scheduled lesson of a class: its course, room,
 * subject, sub-type, start and end times, duration, number and status. Lombok @Data generates
 * getters, setters, equals and hashCode over all fields.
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
@Table(name = "org_class_lesson")
public class OrgClassLesson {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "class_id")
    private Long classId;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "create_time")
    private Date createTime;
    /**
     * Integer rather than int, so delStatus may be null, whereas status, declared int below,
     * cannot be.
     */
    @Column(name = "del_status")
    private Integer delStatus;
    /**
     * Duration is stored next to the start and end times; nothing in this class keeps the three
     * consistent.
     */
    @Column(name = "duration")
    private Long duration;
    @Column(name = "end_time")
    private Date endTime;
    @Column(name = "number")
    private Integer number;
    @Column(name = "room_id")
    private Long roomId;
    @Column(name = "start_time")
    private Date startTime;
    @Column(name = "status")
    private int status;
    @Column(name = "sub_type_id")
    private Long subTypeId;
    @Column(name = "subject_id")
    private Long subjectId;
    @Column(name = "update_time")
    private Date updateTime;
}
