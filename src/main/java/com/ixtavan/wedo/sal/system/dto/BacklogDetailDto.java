/*
 * Holds a backlog item's full view: participants as id, name and mobile entries, and names or
 * labels beside the charger, target and priority values.
 */
package com.ixtavan.wedo.sal.system.dto;

import com.ixtavan.wedo.common.model.IdAndNameAndMobileDto;

import java.util.Collection;

import lombok.Data;

@Data
public class BacklogDetailDto {

    private Long id;
    
    private Long chargerId;
    
    private String chargerName;
    
    private Collection<IdAndNameAndMobileDto> joinUsers;
    
    /**
     * Unlike the add request's single relateUsers id, this holds a collection of user entries.
     */
    private Collection<IdAndNameAndMobileDto> relateUsers;

    private String title;
    
    private String content;
    
    private Long expireTime;
    
    private Long noticeTime;
   
    private Long targetId;
    
    private String targetName;
    
    private int noticeType;
    
    private int priorityType;
    
    private String priorityTypeStr;
}
