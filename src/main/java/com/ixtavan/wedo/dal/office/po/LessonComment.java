/*
 * Row bean for the lesson_comment table: a comment on a lesson with assingmentContent and
 * lastAssingmentContent, a creator, a status and times.
 */
package com.ixtavan.wedo.dal.office.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "lesson_comment")
public class LessonComment {

    /**
     * id is a primitive long, so a new comment carries 0 rather than null before a key is
     * assigned; creatorId likewise reads 0 until set.
     */
    @Id
    @GeneratedValue
    private long id;
    @Column(name = "assingment_content")
    private String assingmentContent;
    @Column(name = "content")
    private String content;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private long creatorId;
    @Column(name = "last_assingment_content")
    private String lastAssingmentContent;
    @Column(name = "lesson_id")
    private Long lessonId;
    @Column(name = "status")
    private int status;
    @Column(name = "update_time")
    private Date updateTime;
}
