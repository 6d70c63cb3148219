/*
 * Lombok data holder for one class, carrying type and status codes with text forms, name lists and
 * counts.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import lombok.Data;

@Data
public class WechatClassInfo
{
    private long classId;
    private String className;
    private Integer classType;
    private String classTypeStr;
    private String courseNames;
    private String schoolNames;
    private Integer status;
    private String statusStr;
    
    /**
     * Primitive ints read 0 when unset, unlike the nullable Integer counts below.
     */
    private int totalCount;
    private int consumerCount;
    
    private Integer studentCount;
    private Integer unScheduleCount;
}
