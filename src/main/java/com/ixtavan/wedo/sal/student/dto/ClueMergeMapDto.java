/*
 * Flattens one Student clue into an ordered list of rows, each pairing a field key and a label
 * with the stored value and a readable version of it, so two clues can be compared side by side.
 * toClueMerMap builds every row through the four-argument constructor. Coded fields get their
 * label from the matching enum, the petition time is turned into a formatted date, and every other
 * field repeats its raw value as the display value. Each call returns a new list and keeps no
 * state between calls.
 */
package com.ixtavan.wedo.sal.student.dto;

import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ConsultStatus;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.RelationType;
import com.ixtavan.wedo.common.enums.StudyPhase;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.student.po.Student;
import com.google.common.collect.Lists;

import lombok.Data;

import java.util.List;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString; because a constructor is
 * declared below, Lombok adds no other constructor, so rows can only be built with the
 * four-argument one.
 */
@Data
public class ClueMergeMapDto {
    
    /**
     * Student property key the row came from; within one list it differs on every row, unlike
     * displayName, so it is what identifies a field.
     */
    private String name;
    private String displayName;
    /**
     * Text shown to the user: an enum label, a formatted date or the raw value itself; it may be
     * null.
     */
    private Object displayValue;
    /**
     * Raw stored value, such as an enum code or epoch milliseconds for the petition time.
     */
    private Object value;
    
    // value comes before displayValue here, unlike the field order
    public ClueMergeMapDto(String name, String displayName, Object value, Object displayValue) {
        this.name = name;
        this.displayName = displayName;
        this.value = value;
        this.displayValue = displayValue;
    }
    
    /**
     * Adds one row per field in a fixed order and keeps rows whose fields are null, so any two
     * clues give lists of the same length and order.
     */
    public static List<ClueMergeMapDto> toClueMerMap(Student clue) {
        List<ClueMergeMapDto> dto=Lists.newArrayList();
        dto.add(new ClueMergeMapDto("name", "姓名", clue.getName(),clue.getName()));
        // Enum-coded fields all follow this pattern: look the code up with get, and if that
        // returns null keep the code in value but set displayValue to null instead of calling
        // getLabel; an unknown relation code gives value = code and displayValue = null.
        dto.add(new ClueMergeMapDto("relationType", "关系", clue.getRelationType(), RelationType.get(clue.getRelationType())==null?null:RelationType.get(clue.getRelationType()).getLabel()));
        dto.add(new ClueMergeMapDto("mobile", "手机号", clue.getMobile(), clue.getMobile()));
        dto.add(new ClueMergeMapDto("schoolId", "校区", clue.getSchoolId(), clue.getSchoolId()));
        dto.add(new ClueMergeMapDto("channelType", "来源渠道", clue.getChannelType(), ChannelType.get(clue.getChannelType())==null?null:ChannelType.get(clue.getChannelType()).getLabel()));
        dto.add(new ClueMergeMapDto("sourceDetail", "来源明细", clue.getSourceDetail(), clue.getSourceDetail()));
        dto.add(new ClueMergeMapDto("agent", "代理人", clue.getAgent(), clue.getAgent()));
        dto.add(new ClueMergeMapDto("gender", "性别", clue.getGender(), GenderType.get(clue.getGender())==null?null:GenderType.get(clue.getGender()).getLabel()));
        dto.add(new ClueMergeMapDto("subjectId", "预期课程", clue.getSubjectId(), clue.getSubjectId()));
        dto.add(new ClueMergeMapDto("purposerCountry", "意向国家", clue.getPurposerCountry(), clue.getPurposerCountry()));
        dto.add(new ClueMergeMapDto("studySchool", "学校", clue.getStudySchool(), clue.getStudySchool()));
        dto.add(new ClueMergeMapDto("grade", "年级", clue.getGrade(), clue.getGrade()));
        dto.add(new ClueMergeMapDto("major", "专业", clue.getMajor(), clue.getMajor()));
        dto.add(new ClueMergeMapDto("mail", "邮箱", clue.getMail(), clue.getMail()));
        dto.add(new ClueMergeMapDto("qq", "QQ", clue.getQq(), clue.getQq()));
        dto.add(new ClueMergeMapDto("wechat", "微信号", clue.getWechat(), clue.getWechat()));
        dto.add(new ClueMergeMapDto("address", "家庭住址", clue.getAddress(), clue.getAddress()));
        dto.add(new ClueMergeMapDto("hasIntermediary", "既定中介", clue.getHasIntermediary(), YesOrNoType.get(clue.getHasIntermediary())==null?null:YesOrNoType.get(clue.getHasIntermediary()).getLabel()));
        dto.add(new ClueMergeMapDto("intermediaryName", "中介名称", clue.getIntermediaryName(), clue.getIntermediaryName()));
        dto.add(new ClueMergeMapDto("studyPhase", "意向级别", clue.getStudyPhase(), StudyPhase.get(clue.getStudyPhase())==null?null:StudyPhase.get(clue.getStudyPhase()).getLabel()));
        dto.add(new ClueMergeMapDto("consultStatus", "跟进状态", clue.getConsultStatus(), ConsultStatus.get(clue.getConsultStatus())==null?null:ConsultStatus.get(clue.getConsultStatus()).getLabel()));
        dto.add(new ClueMergeMapDto("canRecommend", "是否可推荐", clue.getCanRecommend(),YesOrNoType.get(clue.getCanRecommend())==null?null:YesOrNoType.get(clue.getCanRecommend()).getLabel()));
        // The contact rows reuse the display names of the clue's own name, relation, mobile and
        // mail rows, so only the row key tells them apart.
        dto.add(new ClueMergeMapDto("contactsName", "姓名", clue.getContactsName(), clue.getContactsName()));
        dto.add(new ClueMergeMapDto("contactsRelationType", "关系", clue.getContactsRelationType(), RelationType.get(clue.getContactsRelationType())==null?null:RelationType.get(clue.getContactsRelationType()).getLabel()));
        dto.add(new ClueMergeMapDto("contactsMobile", "手机号", clue.getContactsMobile(), clue.getContactsMobile()));
        dto.add(new ClueMergeMapDto("contactsEmail",  "邮箱", clue.getContactsEmail(), clue.getContactsEmail()));
        dto.add(new ClueMergeMapDto("contacts2Name",  "姓名", clue.getContacts2Name(), clue.getContacts2Name()));
        dto.add(new ClueMergeMapDto("contacts2RelationType",  "关系", clue.getContacts2RelationType(), RelationType.get(clue.getContacts2RelationType())==null?null:RelationType.get(clue.getContacts2RelationType()).getLabel()));
        dto.add(new ClueMergeMapDto("contacts2Mobile", "手机号", clue.getContacts2Mobile(), clue.getContacts2Mobile()));
        dto.add(new ClueMergeMapDto("contacts2Email",  "邮箱", clue.getContacts2Email(), clue.getContacts2Email()));
        dto.add(new ClueMergeMapDto("takeExam",  "是否参加考试", clue.getTakeExam(), YesOrNoType.get(clue.getTakeExam())==null?null:YesOrNoType.get(clue.getTakeExam()).getLabel()));
        dto.add(new ClueMergeMapDto("takeScore", "考试成绩", clue.getTakeScore(), clue.getTakeScore()));
        dto.add(new ClueMergeMapDto("remarks",  "备注", clue.getRemarks(), clue.getRemarks()));
        dto.add(new ClueMergeMapDto("adviserId",  "课程顾问", clue.getAdviserId(), clue.getAdviserId()));
        dto.add(new ClueMergeMapDto("tmkId",  "电销坐席", clue.getTmkId(), clue.getTmkId()));
        // Unlike the other fields, a missing petition time gives value 0L and an empty display
        // string instead of null; otherwise value holds the date's getTime() milliseconds.
        Long petitionTime=clue.getPetitionTime() == null ? 0L: clue.getPetitionTime().getTime();
        // Only a present date is formatted, using a 24-hour pattern that runs down to seconds.
        String petitionTimeStr=clue.getPetitionTime() == null ? "": DateUtil.getStrByDateFormate(clue.getPetitionTime(),"yyyy-MM-dd HH:mm:ss");
        dto.add(new ClueMergeMapDto("petitionTime",  "上访时间", petitionTime, petitionTimeStr));
        dto.add(new ClueMergeMapDto("hasDeposite",  "是否缴纳订金", clue.getHasDeposite(), YesOrNoType.get(clue.getHasDeposite())==null?null:YesOrNoType.get(clue.getHasDeposite()).getLabel()));
        dto.add(new ClueMergeMapDto("deposite",  "订金金额", clue.getDeposite(), clue.getDeposite()));
        return dto;
    }
}
