/*
 * Entity for teacher_typical_list storing a content string for a user, with creation and update
 * times.
 */
package com.ixtavan.wedo.dal.user.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "teacher_typical_list")
public class TeacherTypicalList {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * content is a single string column, so any list inside it is encoded by the caller.
     */
    @Column(name = "content")
    private String content;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "update_time")
    private Date updateTime;
    @Column(name = "user_id")
    private Long userId;
}
