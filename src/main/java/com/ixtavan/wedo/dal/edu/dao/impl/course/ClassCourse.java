/*
 * Maps a row of table class_course, linking a class to a course and keeping the course name beside
 * its id; Lombok's @Data generates accessors, equals and hashCode.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.course;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "class_course")
public class ClassCourse {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "class_id")
    private Long classId;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "course_name")
    private String courseName;
}
