/*
 * Entity for school with a name, address, province, city and county, a color string and a delete
 * flag; User rows refer to a school through schoolId.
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
@Table(name = "school")
public class School {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "address")
    private String address;
    @Column(name = "city")
    private String city;
    /**
     * color is free text, and this class puts no format on it.
     */
    @Column(name = "color")
    private String color;
    @Column(name = "county")
    private String county;
    @Column(name = "create_time")
    private Date createTime;
    /**
     * isDel is a primitive int, so a new school reads 0.
     */
    @Column(name = "is_del")
    private int isDel;
    @Column(name = "name")
    private String name;
    @Column(name = "province")
    private String province;
    @Column(name = "update_time")
    private Date updateTime;
}
