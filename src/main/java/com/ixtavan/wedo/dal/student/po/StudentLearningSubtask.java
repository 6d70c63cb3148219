/*
 * Entity for student_learning_subtask: one content item under a learning task, found through
 * learningTaskId, with a numeric type.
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
@Table(name = "student_learning_subtask")
public class StudentLearningSubtask {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "content")
    private String content;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "learning_task_id")
    private Long learningTaskId;
    /**
     * type is a primitive int, so a new subtask has type 0 until set; typeStr below is not derived
     * from it in this class.
     */
    @Column(name = "type")
    private int type;
    // 类型名称，不入库
    private String typeStr;
    @Column(name = "update_time")
    private Date updateTime;
}
