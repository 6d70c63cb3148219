/*
 * Row bean for the student_signin table: one student sign-in with its date, sign-in and leave
 * times, and a user id.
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
@Table(name = "student_signin")
public class StudentSignin {

    @Id
    @GeneratedValue
    private Long id;
    /**
     * leaveTime, signinDate and signinTime are independent Dates; nothing here makes leave come
     * after sign-in.
     */
    @Column(name = "leave_time")
    private Date leaveTime;
    @Column(name = "signin_date")
    private Date signinDate;
    @Column(name = "signin_time")
    private Date signinTime;
    @Column(name = "student_id")
    private Long studentId;
    @Column(name = "user_id")
    private long userId;
}
