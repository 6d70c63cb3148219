/*
 * Row bean for the wechat_notice_receive table: a receiver id and role, a message type and a read
 * status.
 */
package com.ixtavan.wedo.dal.message.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "wechat_notice_receive")
public class WechatNoticeReceive {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "receiver_uid")
    private Long receiverUid;
    @Column(name = "receiver_role")
    private int receiverRole;
    /**
     * msgType is a nullable Integer, whereas receiverRole and readStatus are primitive ints that
     * default to 0.
     */
    @Column(name = "msg_type")
    private Integer msgType;
    @Column(name = "read_status")
    private int readStatus;
}
