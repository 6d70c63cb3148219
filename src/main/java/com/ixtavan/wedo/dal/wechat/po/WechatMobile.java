/*
 * Entity for org_wechat_mobile linking a mobile number and a WeChat open id to a user id and user
 * role.
 */
package com.ixtavan.wedo.dal.wechat.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "org_wechat_mobile")
public class WechatMobile {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "mobile")
    private String mobile;
    @Column(name = "user_id")
    private Long userId;
    /**
     * userRole is a primitive int, so an unset role reads 0, as in LessonConsumRecord.
     */
    @Column(name = "user_role")
    private int userRole;
    @Column(name = "weixin_open_id")
    private String weixinOpenId;
}
