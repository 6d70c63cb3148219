/*
 * Row bean for the teacher_student_comment table: a teacher's comment on a student in a lesson,
 * with create and update times. It shares id, lessonId, studentId and comment by name with
 * TeacherStudentCommentDto.
 */
package com.ixtavan.wedo.dal.office.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "teacher_student_comment")
public class TeacherStudentComment {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "comment")
    private String comment;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "lesson_id")
    private Long lessonId;
    @Column(name = "student_id")
    private Long studentId;
    /**
     * teacherId, createTime and updateTime have no DTO counterpart, so
     * TeacherStudentCommentDto.toPo leaves them as they were and toDto drops them.
     */
    @Column(name = "teacher_id")
    private Long teacherId;
    @Column(name = "update_time")
    private Date updateTime;
}
