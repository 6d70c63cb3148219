/*
 * Entity for student_teach_goal holding per-student target values for listening, reading, speaking
 * and writing plus a total, with the creating user and an isAssure flag.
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
@Table(name = "student_teach_goal")
public class StudentTeachGoal {

    /**
     * A primitive long id reads 0 before the row is inserted, not null.
     */
    @Id
    @GeneratedValue
    private long id;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private Long creatorId;
    @Column(name = "is_assure")
    private Integer isAssure;
    @Column(name = "listening")
    private Long listening;
    @Column(name = "reading")
    private Long reading;
    @Column(name = "speaking")
    private Long speaking;
    @Column(name = "student_id")
    private Long studentId;
    /**
     * total is a separate column; nothing in this class computes it from the four skill values.
     */
    @Column(name = "total")
    private Long total;
    @Column(name = "update_time")
    private Date updateTime;
    @Column(name = "writing")
    private Long writing;
}
