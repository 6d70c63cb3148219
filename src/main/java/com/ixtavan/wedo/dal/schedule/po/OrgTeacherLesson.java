/*
 * Entity for org_teacher_lesson binding a teacher to a lesson with its class, course, sub-type and
 * time window.
 */
package com.ixtavan.wedo.dal.schedule.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "org_teacher_lesson")
public class OrgTeacherLesson {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "class_id")
    private Long classId;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "end_time")
    private Date endTime;
    @Column(name = "lesson_id")
    private Long lessonId;
    @Column(name = "start_time")
    private Date startTime;
    @Column(name = "sub_type_id")
    private Long subTypeId;
    /**
     * The name is stored as its own column beside teacherId, so it is a copy that has to be
     * written along with the id.
     */
    @Column(name = "teacher_id")
    private Long teacherId;
    @Column(name = "teacher_name")
    private String teacherName;
}
