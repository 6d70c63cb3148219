/*
 * Flattens a Student record into a list row with display labels and export column definitions.
 * toDto copies base fields through StudentBaseDto.toDto, then turns coded enum values into label
 * strings and dates into millisecond numbers. The two header methods fill parallel lists of
 * property names and column titles, where the CC variant extends the telemarketing set. A caller
 * builds a DTO, calls toDto, and can later read each row by the property names returned from a
 * header method.
 */
package com.ixtavan.wedo.sal.student.dto;

import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ConsultStatus;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.RelationType;
import com.ixtavan.wedo.common.enums.StudyPhase;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.dal.student.po.Student;
import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = false)
public class ClueListResponseDto extends StudentBaseDto {

    /**
     * The String fields ending in Str hold labels looked up from the matching student code, not
     * the raw code.
     */
    private String relationTypeStr;
    /**
     * schoolName, subjectName and the name fields below are never set by toDto, so they stay null
     * unless a caller fills them.
     */
    private String schoolName;
    private String channelTypeStr;
    private String genderStr;
    private String subjectName;
    private String contactsRelationTypeStr;
    private String contacts2RelationTypeStr;
    private String takeExamStr;
    private String hasIntermediaryStr;

    private String studyPhaseStr;
    private String consultStatusStr;
    private String canRecommendStr;
    private String hasDepositeStr;

    private Long creatorId;
    private String creatorName;
    /**
     * The time fields hold getTime() millisecond values, not Date objects.
     */
    private Long createTime;
    private Long tmkId;
    private String tmkName;
    private Long tmkAllocateTime;
    private Long adviserId;
    private String adviserName;
    private Long adviserAllocateTime;

    /**
     * Copied from the student's status field. followedDate, leftFollowDate and the market fields
     * are not written by this class.
     */
    private Integer clueStatus;
    private Integer followedDate;
    private Integer leftFollowDate;

    private Long marketId;
    private String marketName;
    
    /**
     * The dto is filled in place, and the student must be non-null or checkArgument throws
     * IllegalArgumentException before anything is written.
     */
    public static void toDto(Student student, ClueListResponseDto dto) {
        Preconditions.checkArgument(student != null, "student is null");
        StudentBaseDto.toDto(dto, student);
        dto.setRelationTypeStr(RelationType.getLableByType(student.getRelationType()));
        dto.setChannelTypeStr(ChannelType.getLabelByType(student.getChannelType()));
        dto.setGenderStr(GenderType.getLableByType(student.getGender()));
        dto.setContactsRelationTypeStr(RelationType.getLableByType(student.getContactsRelationType()));
        dto.setContacts2RelationTypeStr(RelationType.getLableByType(student.getContacts2RelationType()));
        dto.setTakeExamStr(YesOrNoType.getLableByType(student.getTakeExam()));
        dto.setHasDepositeStr(YesOrNoType.getLableByType(student.getHasDeposite()));
        dto.setStudyPhaseStr(StudyPhase.getLable(student.getStudyPhase()));
        dto.setConsultStatusStr(ConsultStatus.getLableByType(student.getConsultStatus()));
        dto.setCanRecommendStr(YesOrNoType.getLableByType(student.getCanRecommend()));
        dto.setHasDepositeStr(YesOrNoType.getLableByType(student.getHasDeposite()));

        dto.setCreatorId(student.getCreatorId());
        // A missing create time becomes 0 rather than null, so a student with no creation date
        // exports as 0 and not as an empty cell.
        dto.setCreateTime(student.getCreateTime() == null ? 0L : student.getCreateTime().getTime());
        dto.setHasIntermediaryStr(YesOrNoType.getLableByType(student.getHasIntermediary()));

        dto.setTmkId(student.getTmkId());
        dto.setAdviserId(student.getAdviserId());

        // Unlike createTime, missing allocation times are left unset, so these fields stay null,
        // or keep any earlier value if the dto is reused.
        if(student.getAdviserAllocateTime() != null){
            dto.setAdviserAllocateTime(student.getAdviserAllocateTime().getTime());

        }
        if(student.getTmkAllocateTime() != null) {
            dto.setTmkAllocateTime(student.getTmkAllocateTime().getTime());
        }

        dto.setClueStatus(student.getStatus());
    }

    /**
     * Appends 35 pairs so that index i in filedName is a row property and index i in filedValue is
     * its column title, and the two lists must stay aligned. Titles repeat across the student and
     * two contact groups, so only the property name tells columns apart. Lists are appended to,
     * not cleared.
     */
    public static void generateTmkHeaderAndFileName(List<String> filedName, List<String> filedValue) {
        filedName.add("name");
        filedValue.add("姓名");
        filedName.add("relationTypeStr");
        filedValue.add("身份");
        filedName.add("mobile");
        filedValue.add("手机号");
        filedName.add("schoolName");
        filedValue.add("校区");
        filedName.add("channelTypeStr");
        filedValue.add("来源渠道");
        filedName.add("sourceDetail");
        filedValue.add("来源明细");
        filedName.add("agent");
        filedValue.add("代理人");
        filedName.add("genderStr");
        filedValue.add("学员性别");
        filedName.add("subjectName");
        filedValue.add("预期课程");
        filedName.add("purposerCountry");
        filedValue.add("意向国家");
        filedName.add("studySchool");
        filedValue.add("学校");
        filedName.add("grade");
        filedValue.add("年级");
        filedName.add("major");
        filedValue.add("专业");
        filedName.add("mail");
        filedValue.add("邮箱");
        filedName.add("qq");
        filedValue.add("QQ");
        filedName.add("wechat");
        filedValue.add("微信号");
        filedName.add("address");
        filedValue.add("家庭住址");
        filedName.add("hasIntermediaryStr");
        filedValue.add("既定中介");
        filedName.add("intermediaryName");
        filedValue.add("中介名称");
        filedName.add("studyPhaseStr");
        filedValue.add("意向级别");
        filedName.add("consultStatusStr");
        filedValue.add("跟进状态");

        // The first contact's columns reuse the student's titles, so an export shows duplicate
        // headings that differ only by position.
        filedName.add("contactsName");
        filedValue.add("姓名");
        filedName.add("contactsRelationTypeStr");
        filedValue.add("身份");
        filedName.add("contactsMobile");
        filedValue.add("手机号");
        filedName.add("contactsEmail");
        filedValue.add("邮箱");

        filedName.add("contacts2Name");
        filedValue.add("姓名");
        filedName.add("contacts2RelationTypeStr");
        filedValue.add("身份");
        filedName.add("contacts2Mobile");
        filedValue.add("手机号");
        filedName.add("contacts2Email");
        filedValue.add("邮箱");

        filedName.add("takeExamStr");
        filedValue.add("是否参加考试");
        filedName.add("takeScore");
        filedValue.add("考试成绩");
        filedName.add("remarks");
        filedValue.add("备注");

        filedName.add("creatorName");
        filedValue.add("创建人");
        filedName.add("createTime");
        filedValue.add("创建时间");
        filedName.add("tmkName");
        filedValue.add("电销坐席");
    }

    /**
     * Builds the telemarketing columns first, then appends three adviser and deposit pairs, giving
     * 38 pairs when both lists start empty.
     */
    public static void generateCCHeaderAndFileName(List<String> filedName, List<String> filedValue) {
        generateTmkHeaderAndFileName(filedName, filedValue);
        filedName.add("adviserName");
        filedValue.add("课程顾问");
        filedName.add("hasDepositeStr");
        filedValue.add("缴纳定金");
        filedName.add("deposite");
        filedValue.add("订金金额");
    }
}
