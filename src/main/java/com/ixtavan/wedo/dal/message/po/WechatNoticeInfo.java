/*
 * Row bean for the wechat_notice_info table that maps only its generated id; Lombok @Data gives it
 * an accessor pair, equals, hashCode and toString.
 */
package com.ixtavan.wedo.dal.message.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "wechat_notice_info")
public class WechatNoticeInfo {

    @Id
    @GeneratedValue
    private Long id;
}
