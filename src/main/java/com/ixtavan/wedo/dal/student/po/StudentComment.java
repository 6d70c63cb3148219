/*
 * Entity for student_comment: a note a user writes about a student, with text, audio and storage
 * references, a talk duration, a follow type and flags for deletion, milestone and WeChat sending.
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
@Table(name = "student_comment")
public class StudentComment {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * audioIds and storageIds are single strings, so any list of ids is packed into one column by
     * the caller.
     */
    @Column(name = "audio_ids")
    private String audioIds;
    @Column(name = "audio_url")
    private String audioUrl;
    @Column(name = "content")
    private String content;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "follow_type")
    private int followType;
    /**
     * isDel is an int that defaults to 0, while isMilestone and isSendWechat are Integer and may
     * stay null.
     */
    @Column(name = "is_del")
    private int isDel;
    @Column(name = "is_milestone")
    private Integer isMilestone;
    @Column(name = "is_send_wechat")
    private Integer isSendWechat;
    @Column(name = "storage_ids")
    private String storageIds;
    @Column(name = "student_id")
    private Long studentId;
    /**
     * Primitive long, so an unset duration reads 0.
     */
    @Column(name = "talk_duration")
    private long talkDuration;
    @Column(name = "update_time")
    private Date updateTime;
    @Column(name = "user_id")
    private Long userId;
}
