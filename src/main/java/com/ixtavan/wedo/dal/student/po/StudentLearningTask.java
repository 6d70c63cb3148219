/*
 * Entity for student_learning_task linked to a student and a user, with a task date, a start and
 * end time and a delete flag.
 */
package com.ixtavan.wedo.dal.student.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "student_learning_task")
public class StudentLearningTask {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "end_time")
    private Date endTime;
    @Column(name = "is_del")
    private Integer isDel;
    @Column(name = "start_time")
    private Date startTime;
    @Column(name = "student_id")
    private Long studentId;
    /**
     * taskDate is a separate Date from startTime and endTime, and this class does not tie them
     * together.
     */
    @Column(name = "task_date")
    private Date taskDate;
    @Column(name = "update_time")
    private Date updateTime;
    @Column(name = "user_id")
    private Long userId;
}
