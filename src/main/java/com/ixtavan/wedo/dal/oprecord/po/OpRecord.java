/*
 * Row bean for the op_record table: one operation by a user, with its type, a dest id, content,
 * the user's name and the creation time.
 */
package com.ixtavan.wedo.dal.oprecord.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "op_record")
public class OpRecord {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "content")
    private String content;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "dest")
    private Long dest;
    /**
     * opType is a primitive int and cannot be null, whereas SearchOpRecordReq.opType is an Integer
     * that may be.
     */
    @Column(name = "op_type")
    private int opType;
    @Column(name = "user_id")
    private Long userId;
    @Column(name = "user_name")
    private String userName;
}
