/*
 * Row bean for the message_receive table: one receiver's entry for a message linked by
 * messageInfoId, with read status, status, type and creation time.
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
@Table(name = "message_receive")
public class MessageReceive {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "create_time")
    private Date createTime;
    /**
     * Only this id is stored; the messageInfo field below must be set separately and is not kept
     * in sync with it.
     */
    @Column(name = "message_info_id")
    private Long messageInfoId;
    @Column(name = "read_status")
    private int readStatus;
    @Column(name = "receiver_uid")
    private Long receiverUid;
    @Column(name = "status")
    private int status;
    @Column(name = "type")
    private String type;

    // Filled for display by MessageQueryServiceImpl; not columns.
    private MessageInfo messageInfo;
    private String dateStr;
    private String statusStr;
}
