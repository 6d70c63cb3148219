/*
 * Maps one row of the teacher_lesson_daily_report table through the sqlbuilder annotations, with
 * Lombok @Data generating accessors. Each row holds lesson counts and hours for one teacher and
 * course at a time value. The increase methods add a delta to a counter in place, so callers can
 * build totals before saving.
 */
package com.ixtavan.wedo.dal.schedule.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "teacher_lesson_daily_report")
public class TeacherLessonDailyReport {

    /**
     * Boxed Long, so the id can be null, while the primitive counters below start at zero.
     */
    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "time")
    private String time;
    @Column(name = "course_id")
    private long courseId;
    @Column(name = "course_name")
    private String courseName;
    @Column(name = "course_level")
    private int courseLevel;
    @Column(name = "course_level_str")
    private String courseLevelStr;
    @Column(name = "lesson_count")
    private int lessonCount;
    @Column(name = "valid_lesson_count")
    private int validLessonCount; // 有效课程次数
    @Column(name = "invalid_lesson_count")
    private int invalidLessonCount; //无效课程次数
    @Column(name = "valid_hour")
    private long validHour; // 有效课时数
    @Column(name = "teacher_id")
    private long teacherId;
    @Column(name = "teacher_name")
    private String teacherName;
    @Column(name = "invalid_hour")
    private long invalidHour;
    @Column(name = "invalid_content")
    private String invalidContent;

    /**
     * Adds the delta to the running total, for example 3 plus 2 gives 5; int addition wraps
     * silently on overflow.
     */
    public void increaseLessonCount(int lessonCount) {
        this.lessonCount += lessonCount;
    }
    public void increaseValidLessonCount(int validLessonCount) {
        this.validLessonCount += validLessonCount;
    }
    public void increaseInvalidLessonCount(int invalidLessonCount) {
        this.invalidLessonCount += invalidLessonCount;
    }
    /**
     * Adds to validHour, which is a long, so hour sums can grow far beyond the int lesson counts.
     */
    public void increaseVlidHour(long validHour) {
        this.validHour += validHour;
    }
    public void increaseInvalidHour(long invalidHour) {
        this.invalidHour += invalidHour;
    }

}
