/*
 * Entity for student_feedback recording a dated piece of feedback from a user on a student, with
 * an optional score and references to a learning task and subtask.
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
@Table(name = "student_feedback")
public class StudentFeedback {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "content")
    private String content;
    @Column(name = "feedback_date")
    private Date feedbackDate;
    /**
     * feedbackType, isDel and score are all Integer, so each may be null, unlike the int flags
     * used in several other entities.
     */
    @Column(name = "feedback_type")
    private Integer feedbackType;
    @Column(name = "is_del")
    private Integer isDel;
    @Column(name = "learning_subtask_id")
    private Long learningSubtaskId;
    @Column(name = "learning_task_id")
    private Long learningTaskId;
    @Column(name = "score")
    private Integer score;
    /**
     * storageIds is one string column, not a list.
     */
    @Column(name = "storage_ids")
    private String storageIds;
    @Column(name = "student_id")
    private Long studentId;
    @Column(name = "update_time")
    private Date updateTime;
    @Column(name = "user_id")
    private Long userId;
}
