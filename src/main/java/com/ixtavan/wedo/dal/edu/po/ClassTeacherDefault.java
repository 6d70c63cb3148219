/*
 * Row bean for the class_teacher_default table: Lombok @Data generates accessors, equals, hashCode
 * and toString over all eight fields, and each field is tagged with its column, with the id tagged
 * as a generated key.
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
@Table(name = "class_teacher_default")
public class ClassTeacherDefault {

    /**
     * The id is null on a new object. Because equals covers every field, two unsaved rows with the
     * same content compare equal.
     */
    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "class_id")
    private Long classId;
    @Column(name = "content")
    private String content;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "course_name")
    private String courseName;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "sub_type_id")
    private Long subTypeId;
    @Column(name = "update_time")
    private Date updateTime;
}
