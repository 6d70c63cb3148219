/*
 * Row bean for the student_teacher_comment table. It holds text about a teacher, tied to a comment
 * id and a sub-type, with the teacher and sub-type names stored beside their ids.
 */
package com.ixtavan.wedo.dal.office.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Entity
@Data
@Table(name = "student_teacher_comment")
public class StudentTeacherComment {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "comment")
    private String comment;
    @Column(name = "comment_id")
    private Long commentId;
    @Column(name = "sub_type_id")
    private Long subTypeId;
    /**
     * subTypeName and teacherName are plain stored columns; nothing in this class ties them to the
     * ids beside them.
     */
    @Column(name = "sub_type_name")
    private String subTypeName;
    @Column(name = "teacher_id")
    private Long teacherId;
    @Column(name = "teacher_name")
    private String teacherName;
}
