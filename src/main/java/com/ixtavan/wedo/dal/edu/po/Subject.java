/*
 * Row bean for the subject table holding a code and a name with create and update times; Lombok
 * @Data supplies the accessors and value equality over all five fields.
 */
package com.ixtavan.wedo.dal.edu.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "subject")
public class Subject {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "code")
    private String code;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "name")
    private String name;
    @Column(name = "update_time")
    private Date updateTime;
}
