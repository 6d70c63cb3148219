/*
 * Entity for back_log: a titled item with content, creator, owning user, notice and expiry times,
 * priority, origin, type and status, with a delete flag in isDel. Related user rows live in
 * BackLogUserList, which refers back through backLogId.
 */
package com.ixtavan.wedo.dal.system.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "back_log")
public class BackLog {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "content")
    private String content;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private Long creatorId;
    /**
     * creatorName sits beside creatorId as its own column, a copy that must be written along with
     * the id.
     */
    @Column(name = "creator_name")
    private String creatorName;
    @Column(name = "expire_time")
    private Date expireTime;
    /**
     * All the flag and code fields here are primitive int and read 0 when unset.
     */
    @Column(name = "is_del")
    private int isDel;
    @Column(name = "notice_time")
    private Date noticeTime;
    @Column(name = "notice_type")
    private int noticeType;
    @Column(name = "origin")
    private int origin;
    @Column(name = "priority_type")
    private int priorityType;
    @Column(name = "status")
    private int status;
    @Column(name = "title")
    private String title;
    @Column(name = "type")
    private int type;
    @Column(name = "update_time")
    private Date updateTime;
    @Column(name = "user_id")
    private Long userId;
}
