/*
 * Holds the input fields for a backlog item; Lombok @Data generates accessors, equals, hashCode
 * and toString.
 */
package com.ixtavan.wedo.sal.system.dto;

import java.util.Set;

import lombok.Data;

@Data
public class BackLogAddReq {

    private Long id;
    
    private Long chargerId;
    
    private Set<Long> joinUsers;
    
    private Long relateUsers;

    private String title;//标题
    
    private String content;
    
    private Long expireTime;
    
    private Long noticeTime;//通知时间
    
    /**
     * Primitive int, so an omitted value reads as 0 rather than null.
     */
    private int noticeType;//通知方式
    
    private int priorityType;//优先级
}
