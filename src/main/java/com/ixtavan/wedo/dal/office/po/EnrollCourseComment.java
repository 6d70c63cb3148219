/*
 * Row bean for the enroll_course_comment table. It holds a comment on an enrolled course for one
 * student, with assistant and course-arrangement comments, focus skill, proposal,
 * satisifacationDegree, a number, and create and update times.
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
@Table(name = "enroll_course_comment")
public class EnrollCourseComment {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "assistant_comment")
    private String assistantComment;
    @Column(name = "assistant_id")
    private Long assistantId;
    @Column(name = "course_arrange_comment")
    private String courseArrangeComment;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "course_name")
    private String courseName;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "enroll_id")
    private Long enrollId;
    @Column(name = "focus_skill")
    private String focusSkill;
    /**
     * number is stored as a String here, though EnrollStudentLesson keeps a column of the same
     * name as an int, so values moving between them need explicit conversion.
     */
    @Column(name = "number")
    private String number;
    @Column(name = "proposal")
    private String proposal;
    /**
     * satisifacationDegree is a nullable Integer, so an unset value reads null rather than 0.
     */
    @Column(name = "satisifacation_degree")
    private Integer satisifacationDegree;
    @Column(name = "student_id")
    private Long studentId;
    @Column(name = "student_name")
    private String studentName;
    @Column(name = "update_time")
    private Date updateTime;
}
