/*
 * One follow-up task as listed: title, expiration, and the principal's id and name.
 */
package com.ixtavan.wedo.sal.student.dto.task;

import lombok.Data;

@Data
public class FollowTaskListRespDto {
    private Long id;
    private String title;
    private long expiration;
    private Long principalId;
    private String principalName;
}
