/*
 * Row bean for the audit_record table. It holds an application with its applicant, adviser,
 * target, type, remarks and time, plus an audit id, audit remarks and time, content and status,
 * mapped through Lombok @Data.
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
@Table(name = "audit_record")
public class AuditRecord {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "adviser_id")
    private Long adviserId;
    @Column(name = "apply_id")
    private Long applyId;
    @Column(name = "apply_remarks")
    private String applyRemarks;
    /**
     * applyTime and auditTime are independent Dates; this class does not keep them in any order.
     */
    @Column(name = "apply_time")
    private Date applyTime;
    @Column(name = "apply_type")
    private int applyType;
    /**
     * auditId is a primitive long while applyId and adviserId are Longs, so a record with no audit
     * id set reads 0 here instead of null.
     */
    @Column(name = "audit_id")
    private long auditId;
    @Column(name = "audit_remarks")
    private String auditRemarks;
    @Column(name = "audit_time")
    private Date auditTime;
    @Column(name = "content")
    private String content;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "status")
    private int status;
    @Column(name = "target_id")
    private Long targetId;
    @Column(name = "update_time")
    private Date updateTime;
}
