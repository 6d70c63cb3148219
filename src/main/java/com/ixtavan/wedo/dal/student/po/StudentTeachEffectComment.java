/*
 * Entity for student_teach_effect_comment linking comment content to an effect id, a student, a
 * teacher and its creator, with a status.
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
@Table(name = "student_teach_effect_comment")
public class StudentTeachEffectComment {

    /**
     * id, effectId and studentId are primitive long, so they default to 0 rather than null, while
     * creatorId and teacherId are Long and can be null.
     */
    @Id
    @GeneratedValue
    private long id;
    @Column(name = "content")
    private String content;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private Long creatorId;
    @Column(name = "effect_id")
    private long effectId;
    @Column(name = "status")
    private int status;
    @Column(name = "student_id")
    private long studentId;
    @Column(name = "teacher_id")
    private Long teacherId;
}
