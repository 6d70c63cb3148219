/*
 * Holds one student's row in a lesson's student list: the inherited id and name plus gender,
 * mobile, status and join method, with each coded value beside its text.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

@Data
public class LessonStudentListDto extends IdAndNameDto {
    private Long studentLessonId;
    //性别
    private String gender;
    //手机号
    private String mobile;
    //学生状态
    private int studentStatus;
    //学生状态文字描述
    private String studentStatusStr;
    //加入方式
    private int joinType;
    //加入方式文字描述
    private String joinTypeStr;

    @Override
    public String toString() {
        // Prints only the fields declared here, so the inherited id and name never appear.
        return "LessonStudentListDto(studentLessonId=" + this.getStudentLessonId() + ", gender=" + this.getGender() + ", mobile=" + this.getMobile() + ", studentStatus=" + this.getStudentStatus() + ", studentStatusStr=" + this.getStudentStatusStr() + ", joinType=" + this.getJoinType() + ", joinTypeStr=" + this.getJoinTypeStr() + ")";
    }
}
