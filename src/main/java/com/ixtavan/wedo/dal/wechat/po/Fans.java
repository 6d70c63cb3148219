package com.ixtavan.wedo.dal.wechat.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

/**
 * Entity for WeChat follower records tied to an authorizer app id, with profile fields,
 * subscription state and times. The schema prefix in the table name makes it target
 * business_school whatever the connection's default schema is.
 */
@Entity
@Data
@Table(name = "business_school.org_wechat_fans")
public class Fans {

    /**
     * Unlike most entities here, the id is an Integer.
     */
    @Id
    @GeneratedValue
    private Integer id;
    @Column(name = "authorizer_app_id")
    private String authorizerAppId;
    @Column(name = "city")
    private String city;
    @Column(name = "country")
    private String country;
    @Column(name = "create_time")
    private Date createTime;
    /**
     * Field groupId is bound to column groug_id; renaming either side must keep this mapping.
     */
    @Column(name = "groug_id")
    private int groupId;
    @Column(name = "head_img_url")
    private String headImgUrl;
    @Column(name = "is_del")
    private int isDel;
    @Column(name = "language")
    private String language;
    @Column(name = "last_communication_time")
    private Date lastCommunicationTime;
    @Column(name = "nick")
    private String nick;
    @Column(name = "open_id")
    private String openId;
    @Column(name = "province")
    private String province;
    @Column(name = "remark")
    private String remark;
    /**
     * sex and subscribe are primitive ints, so unset values read 0.
     */
    @Column(name = "sex")
    private int sex;
    @Column(name = "subscribe")
    private int subscribe;
    @Column(name = "subscribe_time")
    private Date subscribeTime;
    @Column(name = "update_time")
    private Date updateTime;
}
