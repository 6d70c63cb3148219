/*
 * Row bean for the audit_receiver_record table, pairing a user id with a user role.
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
@Table(name = "audit_receiver_record")
public class AuditReceiverRecord {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * Both columns are primitives, so a new record holds userId 0 and userRole 0 until set.
     */
    @Column(name = "user_id")
    private long userId;
    @Column(name = "user_role")
    private int userRole;
}
