/*
 * Entity for system_rule holding two rule strings, one for audit and one for crm, plus creation
 * and update times.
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
@Table(name = "system_rule")
public class SystemRule {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * Both rule fields are plain strings; any structure inside them is read by other code.
     */
    @Column(name = "audit_system_rule")
    private String auditSystemRule;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "crm_system_rule")
    private String crmSystemRule;
    @Column(name = "update_time")
    private Date updateTime;
}
