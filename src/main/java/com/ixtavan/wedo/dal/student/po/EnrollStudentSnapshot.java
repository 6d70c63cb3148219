/*
 * Maps a row of the enroll_student_snapshot table, with each field bound to its column through the
 * sqlbuilder annotations and accessors generated by Lombok. The fromStudent factory fills a
 * snapshot from a Student by copying same-named properties, then clears the copied id and records
 * the student's own id in studentId.
 */
package com.ixtavan.wedo.dal.student.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Entity
@Table(name = "enroll_student_snapshot")
@Data
public class EnrollStudentSnapshot {
    /**
     * Boxed Long, unlike the primitive long fields, so fromStudent can leave it null.
     */
    @Id
    @GeneratedValue
    private Long id;
    @Column(name = "student_id")
    private Long studentId;
    /**
     * Primitive fields stay 0 when Student has no matching readable property of an assignable
     * type.
     */
    @Column(name = "school_id")
    private long schoolId;
    @Column(name = "channel_type")
    private int channelType;
    @Column(name = "source_detail")
    private String sourceDetail;
    @Column(name = "agent")
    private String agent;
    @Column(name = "has_intermediary")
    private int hasIntermediary;
    @Column(name = "intermediary_name")
    private String intermediaryName;
    @Column(name = "consult_status")
    private int consultStatus;
    @Column(name = "assistant_id")
    private long assistantId;
    @Column(name = "status")
    private int status;
    @Column(name = "creator_id")
    private long creatorId;
    @Column(name = "market_id")
    private long marketId;
    @Column(name = "clue_type")
    private int clueType; //单，多签和回访
    @Column(name = "is_fromtmk")
    private int isFromtmk; //是否由tmk跟进过(招生使用)
    @Column(name = "adviser_id")
    private long adviserId; //学管顾问(服务使用)
    @Column(name = "tmk_id")
    private long tmkId;
    @Column(name = "adviser_allocate_time")
    private Date adviserAllocateTime; //学管顾问分配时间(服务使用)
    @Column(name = "last_follow_time")
    private Date lastFollowTime;
    @Column(name = "tmk_allocate_time")
    private Date tmkAllocateTime;

    public static EnrollStudentSnapshot fromStudent(Student s) {
        EnrollStudentSnapshot studentSnapshot = new EnrollStudentSnapshot();
        // Spring copies each property readable on Student and writable here with an assignable
        // type, matched by name, including id.
        BeanUtils.copyProperties(s, studentSnapshot);
        // Must follow the copy, which would otherwise leave the student's id as this snapshot's
        // id.
        studentSnapshot.setId(null);
        studentSnapshot.setStudentId(s.getId());
        return studentSnapshot;
    }
 
}
