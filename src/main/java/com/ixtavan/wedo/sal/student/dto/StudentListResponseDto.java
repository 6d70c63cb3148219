/*
 * Response row for a student list that extends ClueListResponseDto with WeChat binding text,
 * assistant and lesson fields. toDto lets the parent fill the shared fields from a Student, then
 * sets the ones declared here. generateStudentHeaderAndFileName appends property names and their
 * header labels to two parallel lists.
 */
package com.ixtavan.wedo.sal.student.dto;

import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.dal.student.po.Student;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class StudentListResponseDto extends ClueListResponseDto {

    /**
     * 是否绑定微信
     */
    private String hasBindWechatStr;

    /**
     * 助教id
     */
    private long assistantId;
    /**
     * 助教名称
     */
    private String assistantName;

    /**
     * 最后一次上课时间
     */
    private Long lastestLessonTime;

    /**
     * 总共上过的课程数
     */
    private int courseCount;

    /**
     * Fills dto in place and returns nothing. It runs the parent mapping first, then sets the
     * binding text and the assistant id.
     */
    public static void toDto(Student student, StudentListResponseDto dto) {
        ClueListResponseDto.toDto(student, dto);
        // A null, empty or whitespace-only open id counts as unbound, so the text becomes the NO
        // label.
        if (StringUtils.isNotBlank(student.getWeixinOpenId())) {
            dto.setHasBindWechatStr(YesOrNoType.YES.getLabel());
        } else {
            dto.setHasBindWechatStr(YesOrNoType.NO.getLabel());
        }
        dto.setAssistantId(student.getAssistantId());
    }

    /**
     * Appends to both lists without clearing them, in lockstep, so index i of filedName names the
     * property whose header is at index i of filedValue. Adding or moving a column means changing
     * both add calls together.
     */
    public static void generateStudentHeaderAndFileName(List<String> filedName, List<String> filedValue) {
        filedName.add("name");
        filedValue.add("姓名");
        filedName.add("relationTypeStr");
        filedValue.add("关系");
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
        filedName.add("canRecommendStr");
        filedValue.add("可推荐");
        // The next four pairs cover the first contact and the four after them cover the second.
        // They reuse the student's header labels, so only the property names tell these columns
        // apart.
        filedName.add("contactsName");
        filedValue.add("姓名");
        filedName.add("contactsRelationTypeStr");
        filedValue.add("关系");
        filedName.add("contactsMobile");
        filedValue.add("手机号");
        filedName.add("contactsEmail");
        filedValue.add("邮箱");
        filedName.add("contacts2Name");
        filedValue.add("姓名");
        filedName.add("contacts2RelationTypeStr");
        filedValue.add("关系");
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
        filedName.add("assistantName");
        filedValue.add("助教");
    }
}
