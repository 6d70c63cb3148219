/*
 * Entity for org_lesson_conflict tying a lesson to the class, room and teacher involved and the
 * time window concerned.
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
@Table(name = "org_lesson_conflict")
public class OrgLessonConflict {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "class_id")
    private Long classId;
    /**
     * Integer, so a row may carry no delete status at all, which differs from 0.
     */
    @Column(name = "del_status")
    private Integer delStatus;
    @Column(name = "end_time")
    private Date endTime;
    @Column(name = "lesson_id")
    private Long lessonId;
    @Column(name = "room_id")
    private Long roomId;
    /**
     * Start and end are full Date values, like the time columns of the lesson entities.
     */
    @Column(name = "start_time")
    private Date startTime;
    @Column(name = "teacher_id")
    private Long teacherId;
}
