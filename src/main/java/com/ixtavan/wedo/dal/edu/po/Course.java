/*
 * Row bean for the course table. Lombok @Data supplies accessors, equals, hashCode and toString
 * over all eleven fields; the id is tagged as a generated key and each other field carries its
 * column name.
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
@Table(name = "course")
public class Course {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * courseLevel, courseType and status are primitive ints, so a new Course holds 0 in each
     * rather than null and cannot express an unset value.
     */
    @Column(name = "course_level")
    private int courseLevel;
    @Column(name = "course_type")
    private int courseType;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private Long creatorId;
    @Column(name = "creator_name")
    private String creatorName;
    @Column(name = "name")
    private String name;
    @Column(name = "price")
    private Long price;
    @Column(name = "status")
    private int status;
    @Column(name = "subject_id")
    private Long subjectId;
    @Column(name = "tag_name")
    private String tagName;
    @Column(name = "update_time")
    private Date updateTime;
}
