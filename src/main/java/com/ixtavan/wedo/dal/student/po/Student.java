/*
 * Holds one row of the student table, with each field bound to a column by the sqlbuilder
 * annotations and with accessors, equals, hashCode and toString supplied by Lombok @Data. Its only
 * behaviour is validate, which reads fields already filled in and reports whether the required
 * intake details are present before the record may be submitted. Blank strings and primitive
 * fields left at zero both count as missing.
 */
package com.ixtavan.wedo.dal.student.po;

import com.ixtavan.tianxiao.sqlbuilder.annotation.Column;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Entity;
import com.ixtavan.tianxiao.sqlbuilder.annotation.GeneratedValue;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Id;
import com.ixtavan.tianxiao.sqlbuilder.annotation.Table;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "student")
@Data
public class Student {

	/**
	 * Boxed, so it stays null until a generated key is assigned.
	 */
	@Id
	@GeneratedValue
	private Long id;
	@Column(name = "name")
	private String name;// 姓名
	@Column(name = "relation_type")
	private int relationType;// 本人与家长的关系
	@Column(name = "mobile")
	private String mobile;// 电话
	@Column(name = "school_id")
	private long schoolId;// 学校
	@Column(name = "channel_type")
	private int channelType;// 渠道
	@Column(name = "source_detail")
	private String sourceDetail;// 渠道描述
	@Column(name = "agent")
	private String agent;// 代理
	@Column(name = "gender")
	private int gender;// 性别
	@Column(name = "subject_id")
	private Long subjectId;// 科目
	@Column(name = "purpose_country")
	private String purposerCountry;// 意向国家
	@Column(name = "study_school")
	private String studySchool;// 目前就读中学
	@Column(name = "grade")
	private String grade;// 申请年级
	@Column(name = "major")
	private String major;// 预期专业
	@Column(name = "mail")
	private String mail;// 邮箱
	@Column(name = "qq")
	private String qq;// QQ
	@Column(name = "wechat")
	private String wechat;// 微信
	@Column(name = "address")
	private String address;// 住址
	@Column(name = "has_intermediary")
	private int hasIntermediary;// 有无中介机构
	@Column(name = "intermediary_name")
	private String intermediaryName;// 机构
	@Column(name = "study_phase")
	private int studyPhase;// 目前阶段
	@Column(name = "consult_status")
	private int consultStatus;// 留学进程
	@Column(name = "can_recommend")
	private int canRecommend;// 是否会推荐朋友
	@Column(name = "assistant_id")
	private long assistantId;// 助教
	@Column(name = "contacts_name")
	private String contactsName;// 联系人姓名
	@Column(name = "contacts_relation_type")
	private int contactsRelationType;// 联系人关系
	@Column(name = "contacts_mobile")
	private String contactsMobile;// 联系人电话
	@Column(name = "contacts_email")
	private String contactsEmail;// 联系人邮箱
	@Column(name = "contacts2_name")
	private String contacts2Name;// 第二联系人姓名
	@Column(name = "contacts2_relation_type")
	private int contacts2RelationType;// 第二联系人关系
	@Column(name = "contacts2_mobile")
	private String contacts2Mobile;// 第二联系人电话
	@Column(name = "contacts2_email")
	private String contacts2Email;// 第二联系人邮箱
	@Column(name = "take_exam")
	private int takeExam;// 有无参加考试
	/**
	 * Boxed, so a score can be null while takeExam, a primitive, always holds a number and
	 * defaults to 0.
	 */
	@Column(name = "take_score")
	private Float takeScore;// 考试分数
	@Column(name = "remarks")
	private String remarks;// 备注
	@Column(name = "status")
	private int status;// 报名状态
	@Column(name = "ocean_clue_type")
	private int oceanClueType;// CRM报名状态
	@Column(name = "avatar")
	private String avatar;// 头像
	@Column(name = "creator_id")
	private long creatorId;// 创建人id
	@Column(name = "create_time")
	private Date createTime;// 创建时间
	@Column(name = "update_time")
	private Date updateTime;// 修改时间
	@Column(name = "clue_type")
	private int clueType;// 线索类型
	@Column(name = "invalid_reason")
	private String invalidReason;// 无效理由
	@Column(name = "is_del")
	private int isDel;// 是否已删除
	@Column(name = "is_fromtmk")
	private int isFromtmk;// 是否由TMK添加
	@Column(name = "adviser_id")
	private long adviserId;// 负责顾问
	@Column(name = "tmk_id")
	private long tmkId;// TMK id
	@Column(name = "petition_time")
	private Date petitionTime;
	@Column(name = "adviser_allocate_time")
	private Date adviserAllocateTime;// 线索分给顾问的时间
	@Column(name = "last_follow_time")
	private Date lastFollowTime;// 最后一次跟进的时间
	@Column(name = "tmk_allocate_time")
	private Date tmkAllocateTime;// TMK分配时间
	@Column(name = "has_deposite")
	private int hasDeposite;// 是否支付过定金
	/**
	 * Boxed like takeScore, so a missing deposit stays null rather than 0; validate reads neither
	 * field.
	 */
	@Column(name = "deposite")
	private Integer deposite;// 定金
	@Column(name = "weixin_open_id")
	private String weixinOpenId;// 微信openId
	@Column(name = "pic")
	private String pic;// 图片
	@Column(name = "fans_type")
	private int fansType;// 粉丝类型
	@Column(name = "transform_time")
	private Date transformTime;// 转化时间
	@Column(name = "browse_type")
	private int browseType;// 浏览状态
	@Column(name = "student_status")
	private int studentStatus;// 学生状态
	@Column(name = "one_course_account")
	private String oneCourseAccount;// 一课账号
	@Column(name = "market_id")
	private long marketId;// 市场id
	@Column(name = "data_status")
	private int dataStatus;// 数据状态

	// 判断当前学生的必填信息是否完整，有任何一项为空就不可以投档
	public boolean validate() {
		// 意向国家
		if (StringUtils.isBlank(this.purposerCountry)) {
			// isBlank counts null, empty and whitespace-only text as missing, so a value of "  "
			// fails here too. The checks run in a fixed order and the first missing field ends the
			// method, so the caller gets only false and cannot tell which field was missing.
			return false;
		}

		// 申请年级
		if (StringUtils.isBlank(this.grade)) {
			return false;
		}

		// 预期专业
		if (StringUtils.isBlank(this.major)) {
			return false;
		}
		// 在读中学必填
		if (StringUtils.isBlank(this.studySchool)) {
			return false;
		}
		// 是否推荐朋友必选
		if (this.canRecommend == NumberUtils.INTEGER_ZERO) {
			// NumberUtils.INTEGER_ZERO is an Integer, and comparing it with the int field unboxes
			// it, so this is a plain numeric test for zero, the default of an unset primitive.
			return false;
		}
		// 家庭住址，必填项。
		if (StringUtils.isBlank(this.address)) {
			return false;
		}
		// 至少填写一个联系人信息
        if (this.contactsRelationType == NumberUtils.INTEGER_ZERO && StringUtils.isBlank(this.contactsName)
                && StringUtils.isBlank(this.contactsMobile) && this.contacts2RelationType == NumberUtils.INTEGER_ZERO
                && StringUtils.isBlank(this.contacts2Name) && StringUtils.isBlank(this.contacts2Mobile)) {
			// Fails only when all six fields of both contacts are empty or zero; a record whose
			// only contact data is a filled contacts2Mobile still passes. The two contact email
			// fields are not part of this test.
			return false;
		}
		// 是否参加考试必选
		if (this.takeExam == NumberUtils.INTEGER_ZERO) {
			// Uses the same zero test as canRecommend, so an unset takeExam is rejected.
			return false;
		}
		// 备注必填
		if (StringUtils.isBlank(this.remarks)) {
			return false;
		}
		// Reached only when all nine checks pass.
		return true;
	}
}
