/*
 * Maps a row of table class_course_detail: a class and course with a lesson, its start and end
 * times and a sub-type, storing the course and sub-type names beside their ids.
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
@Table(name = "class_course_detail")
public class ClassCourseDetail {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "class_id")
    private Long classId;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "course_name")
    private String courseName;
    @Column(name = "end_time")
    private Date endTime;
    @Column(name = "lesson_id")
    private Long lessonId;
    /**
     * lessonStatus and number are primitive ints, so unset they read 0 rather than null.
     */
    @Column(name = "lesson_status")
    private int lessonStatus;
    @Column(name = "number")
    private int number;
    @Column(name = "start_time")
    private Date startTime;
    @Column(name = "sub_type_id")
    private Long subTypeId;
    @Column(name = "sub_type_name")
    private String subTypeName;
}
