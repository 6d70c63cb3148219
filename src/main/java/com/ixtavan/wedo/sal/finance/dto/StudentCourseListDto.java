package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class StudentCourseListDto extends IdAndNameDto{
    private Long enrollId;//报名id
    /**
     * Defaults mean the course is in no class: id 0 and the 未进班 label, until the fields are set.
     */
    private Long classId = 0L;//班级id
    private String className = "未进班";//班级名称
    private int courseType;//课程类型
    private String courseTypeStr;//课程类型
    private String code = "";
    private String statusStr;//课程状态
    private int totalLessons;//总课时
    private int consumLessons;//已消耗课时
    private int unConsumLessons;//待消耗课时
    private int lockStatus;//锁定状态
    private int isAllIn;//0：否 1：是
    private Long enrollCourseId;
    private int isCanComment;//是否可以评论
    private int isComment;//是否已经评论

}
