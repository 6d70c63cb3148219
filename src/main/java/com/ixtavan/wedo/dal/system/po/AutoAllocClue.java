/*
 * Entity for auto_alloc_clue linking a user and a creator with a channel type, a type and an
 * allocation time.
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
@Table(name = "auto_alloc_clue")
public class AutoAllocClue {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * allocTime is a Long, not a Date like createTime, so it is a raw number whose unit this class
     * leaves open.
     */
    @Column(name = "alloc_time")
    private Long allocTime;
    @Column(name = "channel_type")
    private int channelType;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private Long creatorId;
    @Column(name = "type")
    private int type;
    @Column(name = "user_id")
    private Long userId;
}
