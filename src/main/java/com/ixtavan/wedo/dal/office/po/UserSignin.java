/*
 * Row bean for the user_signin table: a user's sign-in time and a String of storage ids.
 */
package com.ixtavan.wedo.dal.office.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "user_signin")
public class UserSignin {

    /**
     * Primitive long id, so an unsaved sign-in reads 0, unlike the Long ids of most other beans
     * here.
     */
    @Id
    @GeneratedValue
    private long id;
    @Column(name = "signin_time")
    private Date signinTime;
    @Column(name = "storage_ids")
    private String storageIds;
    @Column(name = "user_id")
    private Long userId;
}
