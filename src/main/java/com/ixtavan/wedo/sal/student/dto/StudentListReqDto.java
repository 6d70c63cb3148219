/*
 * Filter and paging criteria for a student list query, with accessors from Lombok @Data. Every
 * field is a reference type, so an unset criterion stays null rather than zero.
 */
package com.ixtavan.wedo.sal.student.dto;

import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class StudentListReqDto {

    private Integer pageNum;

    /**
     * Defaults to 20 when the caller never sets it, while pageNum has no default and starts as
     * null.
     */
    private Integer pageSize = 20;

    private String name;

    private String mobile;

    private Long schoolId;

    private Long assistantId;

    private Integer bindWechat;

    private Integer browseType;

    private Integer canRecommend;
    /**
     * 是否有中介
     */
    private Integer hasIntermediary;

    private Long marketId;

    private Long adviserId;
    /**
     * 开始日期
     */
    private Long startTime;

    /**
     * 结束日期
     */
    private Long endTime;

    /**
     * 用户id集合
     */
    private Set<Long> userIds;

    /**
     * 用户校区id列表
     */
    private List<Long> userSchoolIds;
}
