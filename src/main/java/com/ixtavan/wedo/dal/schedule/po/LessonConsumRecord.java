/*
 * Entity bound to lesson_consum_record, linking a lesson, class, course, sub-type and user with a
 * consum price and a creation time. Lombok generates its accessors.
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
@Table(name = "lesson_consum_record")
public class LessonConsumRecord {

    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "class_id")
    private Long classId;
    /**
     * Held as a Long, so the price is a whole number in whatever unit callers store.
     */
    @Column(name = "consum_price")
    private Long consumPrice;
    @Column(name = "course_id")
    private Long courseId;
    @Column(name = "create_time")
    private Date createTime;
    @Column(name = "ext_id")
    private Long extId;
    @Column(name = "lesson_id")
    private Long lessonId;
    @Column(name = "sub_type_id")
    private Long subTypeId;
    @Column(name = "user_id")
    private Long userId;
    /**
     * Unlike the Long ids, userRole is a primitive int and reads 0 when not set.
     */
    @Column(name = "user_role")
    private int userRole;
}
