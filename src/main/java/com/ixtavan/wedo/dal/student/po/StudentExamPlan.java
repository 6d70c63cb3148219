/*
 * Entity for student_exam_plan whose plans list is kept as JSON text in content. toDto turns that
 * text back into the list after a row has been loaded.
 */
package com.ixtavan.wedo.dal.student.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;
import com.ixtavan.wedo.common.util.JacksonUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Entity
@Data
@Table(name = "student_exam_plan")
public class StudentExamPlan {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "content")
    private String content;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "student_id")
    private Long studentId;
    // 考试计划，以JSON存在content中，不入库
    private List<Object> plans;

    /**
     * Reads the plans back from the stored JSON content.
     */
    public static void toDto(StudentExamPlan plan) {
        // Changes the given object in place and returns nothing; a null plan fails with
        // NullPointerException at getContent.
        try {
            plan.setPlans(JacksonUtil.str2List(plan.getContent(), Object.class));
        } catch (IOException e) {
            // The checked IOException is rethrown as an unchecked IllegalArgumentException that
            // keeps the original as its cause, so callers need no throws clause.
            throw new IllegalArgumentException("parse exam plans failed", e);
        }
    }
}
