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
 * A permission point. name is the code checked in the application; menu permissions
 * (type MENU) also carry what the menu shows: display, url, alias, tag.
 */
@Entity
@Data
@Table(name = "permission")
public class Permission {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "name")
    private String name;
    @Column(name = "alias")
    private String alias;
    @Column(name = "display")
    private String display;
    @Column(name = "tag")
    private String tag;
    @Column(name = "url")
    private String url;
    /**
     * 0 for a top-level permission.
     */
    @Column(name = "parent_id")
    private Long parentId;
    /**
     * PermissionLevel value.
     */
    @Column(name = "level")
    private Integer level;
    /**
     * PermissionType value.
     */
    @Column(name = "type")
    private Integer type;
}
