/*
 * Maps one row of the student_call table to a mutable bean. Lombok's @Data generates accessors,
 * equals, hashCode and toString, and the sqlbuilder annotations bind each field to its column,
 * with id generated on insert.
 */
package com.ixtavan.wedo.dal.call.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "student_call")
public class StudentCall {

    @Id
    @GeneratedValue
    private long id;
    @Column(name = "student_id")
    private long studentId;
    @Column(name = "uniq_key")
    private String uniqKey;
    /**
     * The sync queries select only rows where this is not null.
     */
    @Column(name = "call_sid")
    private String callSid;
    @Column(name = "source_mobile")
    private String sourceMobile;
    @Column(name = "target_mobile")
    private String targetMobile;
    @Column(name = "customer_sernum")
    private String customerSerNum;
    @Column(name = "from_sernum")
    private String fromSerNum;
    /**
     * Holds a CallState code; StudentCallDaoImpl compares it with the WAIT, CALLED, SUCC and
     * COMPLETED codes.
     */
    @Column(name = "state")
    private int state;
    /**
     * The sync queries select only rows where this equals 1.
     */
    @Column(name = "need_record")
    private int needRecord;
    @Column(name = "talk_duration")
    private long talkDuration;
    @Column(name = "audio_url")
    private String audioUrl;
    /**
     * A value of 1 lets a COMPLETED call still be selected by the sync queries.
     */
    @Column(name = "is_rl")
    private int isRL;
    @Column(name = "alerting_duration")
    private long alertingDuration;
    @Column(name = "bye_type")
    private int byeType;
    @Column(name = "order_id")
    private String orderId;
    @Column(name = "call_time")
    private Date callTime;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "update_time")
    private Date updateTime;
    /**
     * StudentCallDaoImpl.getCallList filters on this field through its userIds parameter.
     */
    @Column(name = "creator_id")
    private long creatorId;

}
