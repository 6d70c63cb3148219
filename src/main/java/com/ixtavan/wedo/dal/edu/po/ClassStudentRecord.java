/*
 * Maps a row of table class_student_record: a student and a class, with their names beside the
 * ids, the creator, a type and a lesson count.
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
@Table(name = "class_student_record")
public class ClassStudentRecord {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "class_id")
    private Long classId;
    @Column(name = "class_name")
    private String className;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "creator_id")
    private Long creatorId;
    @Column(name = "creator_name")
    private String creatorName;
    /**
     * enrollCourseId is a primitive long, unlike the other ids, so unset it reads 0 instead of
     * null; lessonCount and type also default to 0.
     */
    @Column(name = "enroll_course_id")
    private long enrollCourseId;
    @Column(name = "lesson_count")
    private int lessonCount;
    @Column(name = "student_id")
    private Long studentId;
    @Column(name = "student_name")
    private String studentName;
    @Column(name = "type")
    private int type;
}
