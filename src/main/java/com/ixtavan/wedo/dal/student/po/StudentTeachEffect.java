/*
 * Maps a row of student_teach_effect to fields through the sqlbuilder annotations, with Lombok
 * generating accessors. The nullable Integer, Long and Date fields can hold null for absent
 * values. The primitive fields default to 0.
 */
package com.ixtavan.wedo.dal.student.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Table(name = "student_teach_effect")
@Data
public class StudentTeachEffect {

	/**
	 * Primitive long, so an unsaved instance reads 0 rather than null.
	 */
	@Id
	@GeneratedValue
	private long id;
	@Column(name = "student_id")
	private long studentId;
	@Column(name = "name")
	private String name;
	@Column(name = "test_type")
	private Integer testType;
	@Column(name = "test_time")
	private Date testTime;
	/**
	 * Boxed, so each score can be null independently of the others.
	 */
	@Column(name = "total")
	private Long total;
	@Column(name = "listening")
	private Long listening;
	@Column(name = "reading")
	private Long reading;
	@Column(name = "writing")
	private Long writing;
	@Column(name = "speaking")
	private Long speaking;
	@Column(name = "create_time")
	private Date createTime;
	@Column(name = "creator_id")
	private long creatorId;
	@Column(name = "update_time")
	private Date updateTime;
	@Column(name = "is_del")
	private int isDel;
}
