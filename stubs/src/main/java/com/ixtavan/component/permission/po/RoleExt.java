/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

/**
 * Ties a role to a role type of the application that uses the component: extId is the type
 * number and extName its name (for this application com.ixtavan.wedo.common.enums.RoleType's
 * getType() and getName(), e.g. 8 and "teacher"). A role may carry several types.
 */
@Entity
@Data
@Table(name = "role_ext")
public class RoleExt {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "role_id")
    private Long roleId;
    @Column(name = "ext_id")
    private Integer extId;
    @Column(name = "ext_name")
    private String extName;
}
