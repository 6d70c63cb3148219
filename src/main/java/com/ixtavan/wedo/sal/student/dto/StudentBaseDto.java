/*
 * Moves a student's contact, intent, parent and deposit details between this transfer object and
 * the Student persistence object. toStudent writes the DTO's values onto a caller-supplied
 * Student, turning null strings into "" and null numbers into 0 for most fields. toDto goes the
 * other way: it bulk-copies matching properties with Spring's BeanUtils, converts transformTime to
 * a millisecond Long, and fills in a readable status label. Both methods change the objects passed
 * in rather than building new ones.
 */
package com.ixtavan.wedo.sal.student.dto;

import com.ixtavan.wedo.common.enums.DataStatusType;
import com.ixtavan.wedo.dal.student.po.Student;

import lombok.Data;

import org.springframework.beans.BeanUtils;

/**
 * Lombok generates the getters and setters that both converters call, and that
 * BeanUtils.copyProperties matches by property name.
 */
@Data
public class StudentBaseDto {

    private Long            id;

    /**
     * Neither converter sets this flag directly, so it stays false unless a caller sets it or
     * BeanUtils finds a matching Student property.
     */
    private boolean         hasRepeat           = false;                     //是否有重复

    // 学生相关信息
    private String          name;                                           // 姓名
    private Integer         relationType;                                   // 学生、家长
    private String          mobile;                                         // 手机
    private Long            schoolId;                                       // 所在学校Id
    private Integer         channelType;                                    // 渠道类型
    private String          sourceDetail;                                   // 获取渠道自主输入
    private String          agent;                                          // 汇介名称
    private Integer         gender;                                         // 性别

    // 意向相关信息
    private Long            subjectId;                                      // 留学意向
    private String          purposerCountry;                                // 申请国家
    private String          studySchool;                                    // 学校
    private String          grade;                                          // 就读年级
    private String          major;                                          // 意向专业

    private String          mail;                                           // email
    private String          qq;                                             // qq
    private String          wechat;                                         // 微信
    private String          address;

    private Integer         hasIntermediary;                                // 是否有中介
    private String          intermediaryName;                               // 中介名称
    private Integer         studyPhase;                                     // 学习阶段
    private Integer         consultStatus;                                  // 咨询状态
    private Integer         canRecommend;                                   // 能否推荐他人

    // 家长信息
    private String          contactsName;                                   // 家长姓名
    private Integer         contactsRelationType;                           // 家长关系
    private String          contactsMobile;                                 // 家长电话
    private String          contactsEmail;                                  // 家长邮箱
    private String          contacts2Name;
    private Integer         contacts2RelationType;
    private String          contacts2Mobile;
    private String          contacts2Email;

    private Integer         takeExam;                                       // 是否参加过语言考试
    private Float           takeScore;                                      // 成绩
    private String          remarks;                                        //备注

    private Integer         hasDeposite;                                    //是否交定金
    private Integer         deposite;                                       //定金

    private String          pic;                                            // 学生头像

    /**
     * Defaults to an empty string, but toStudent copies it with no null check, so a null set here
     * reaches the Student as null.
     */
    private String          oneCourseAccount    = "";

    /**
     * Held as epoch milliseconds here, while Student exposes an object with getTime(), which is
     * why toDto skips it in the bulk copy and converts it by hand.
     */
    private Long            transformTime;

    private Integer         studentStatus;                                  //学生状态

    /**
     * A primitive, so it is 0 by default and can never be null when toStudent passes it straight
     * through.
     */
    private int             dataStatus;

    /**
     * Only toDto fills this; toStudent never reads it back.
     */
    private String          dataStatusStr;

    /**
     * Returns the same Student it was given, now filled in; id, pic, studentStatus and
     * transformTime are not copied. For example, a DTO with a null name and a null gender leaves
     * the Student with name "" and gender 0.
     */
    public static Student toStudent(StudentBaseDto dto, Student student) {
        student.setAddress(dto.getAddress() == null ? "" : dto.getAddress());
        student.setAgent(dto.getAgent() == null ? "" : dto.getAgent());
        student.setCanRecommend(dto.getCanRecommend() == null ? 0 : dto.getCanRecommend());
        student.setChannelType(dto.getChannelType() == null ? 0 : dto.getChannelType());
        student.setConsultStatus(dto.getConsultStatus() == null ? 0 : dto.getConsultStatus());
        student.setContacts2Email(dto.getContacts2Email() == null ? "" : dto.getContacts2Email());
        student.setContacts2Mobile(dto.getContacts2Mobile() == null ? "" : dto.getContacts2Mobile());
        student.setContacts2Name(dto.getContacts2Name() == null ? "" : dto.getContacts2Name());
        student.setContacts2RelationType(dto.getContacts2RelationType() == null ? 0 : dto.getContacts2RelationType());
        student.setContactsEmail(dto.getContactsEmail() == null ? "" : dto.getContactsEmail());
        student.setContactsMobile(dto.getContactsMobile() == null ? "" : dto.getContactsMobile());
        student.setContactsName(dto.getContactsName() == null ? "" : dto.getContactsName());
        student.setContactsRelationType(dto.getContactsRelationType() == null ? 0 : dto.getContactsRelationType());
        // Unlike most fields, deposite here and takeScore further down get no default, so a null
        // in the DTO stays null on the Student.
        student.setDeposite(dto.getDeposite());
        student.setGender(dto.getGender() == null ? 0 : dto.getGender());
        student.setGrade(dto.getGrade() == null ? "" : dto.getGrade());
        student.setMajor(dto.getMajor() == null ? "" : dto.getMajor());
        student.setHasDeposite(dto.getHasDeposite() == null ? 0 : dto.getHasDeposite());
        student.setHasIntermediary(dto.getHasIntermediary() == null ? 0 : dto.getHasIntermediary());
        student.setIntermediaryName(dto.getIntermediaryName() == null ? "" : dto.getIntermediaryName());
        student.setMail(dto.getMail() == null ? "" : dto.getMail());
        student.setMobile(dto.getMobile() == null ? "" : dto.getMobile());
        student.setName(dto.getName() == null ? "" : dto.getName());
        student.setPurposerCountry(dto.getPurposerCountry() == null ? "" : dto.getPurposerCountry());
        student.setQq(dto.getQq() == null ? "" : dto.getQq());
        student.setWechat(dto.getWechat() == null ? "" : dto.getWechat());
        student.setRelationType(dto.getRelationType() == null ? 0 : dto.getRelationType());
        student.setRemarks(dto.getRemarks() == null ? "" : dto.getRemarks());
        // Long ids fall back to 0L rather than 0 so the literal matches the Long type.
        student.setSchoolId(dto.getSchoolId() == null ? 0L : dto.getSchoolId());
        student.setSourceDetail(dto.getSourceDetail() == null ? "" : dto.getSourceDetail());
        student.setStudyPhase(dto.getStudyPhase() == null ? 0 : dto.getStudyPhase());
        student.setStudySchool(dto.getStudySchool() == null ? "" : dto.getStudySchool());
        student.setSubjectId(dto.getSubjectId() == null ? 0L : dto.getSubjectId());
        student.setTakeExam(dto.getTakeExam() == null ? 0 : dto.getTakeExam());
        student.setTakeScore(dto.getTakeScore());
        // dataStatus needs no null check because the field is a primitive int.
        student.setOneCourseAccount(dto.getOneCourseAccount());
        student.setDataStatus(dto.getDataStatus());
        return student;
    }

    /**
     * Fills the given DTO in place and returns nothing; the caller keeps using its own reference.
     */
    public static void toDto(StudentBaseDto dto, Student student) {
        // Copies every property whose name and type match, including nulls, so existing DTO values
        // are overwritten. The two listed names are left out of the bulk copy.
        BeanUtils.copyProperties(student, dto, new String[] { "adviserAllocateTime", "transformTime" });
        // When the Student has no transformTime, the DTO keeps whatever value it already had
        // rather than being set to null.
        if (student.getTransformTime() != null)
            dto.setTransformTime(student.getTransformTime().getTime());

        // Looks up the enum entry for the numeric status. A status with no matching entry gives
        // null, and the check below then leaves dataStatusStr as it was.
        DataStatusType dataStatusType = DataStatusType.get(student.getDataStatus());

        if (dataStatusType != null)
            dto.setDataStatusStr(dataStatusType.getLabel());
    }

}
