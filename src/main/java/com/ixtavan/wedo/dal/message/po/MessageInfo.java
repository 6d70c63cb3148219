/*
 * Row bean for the message_info table: one message's content, business key and type, sender id and
 * name, type code and name, status and creation time.
 */
package com.ixtavan.wedo.dal.message.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "message_info")
public class MessageInfo {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "biz_key")
    private String bizKey;
    @Column(name = "biz_type")
    private int bizType;
    @Column(name = "content")
    private String content;
    /**
     * Lombok getters hand out this Date itself, not a copy.
     */
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "sender_uid")
    private Long senderUid;
    @Column(name = "sender_uname")
    private String senderUname;
    @Column(name = "status")
    private int status;
    /**
     * type is a String column, unlike the int bizType above.
     */
    @Column(name = "type")
    private String type;
    @Column(name = "type_name")
    private String typeName;
}
