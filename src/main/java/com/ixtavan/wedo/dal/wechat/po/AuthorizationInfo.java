/*
 * Entity for authorization_info mapping an org id to an authorizer app id string.
 */
package com.ixtavan.wedo.dal.wechat.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "authorization_info")
public class AuthorizationInfo {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * orgId is an Integer while the row id is a Long.
     */
    @Column(name = "org_id")
    private Integer orgId;
    @Column(name = "authorizer_app_id")
    private String authorizerAppId;
}
