/*
 * Maps a row of student_call_comment that links a call id to a comment id; @Data supplies the
 * accessors and equality.
 */
package com.ixtavan.wedo.dal.call.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "student_call_comment")
public class StudentCallComment {

    @Id
    @GeneratedValue
    private long id;
    @Column(name = "call_id")
    private long callId;
    @Column(name = "comment_id")
    private long commentId;

}
