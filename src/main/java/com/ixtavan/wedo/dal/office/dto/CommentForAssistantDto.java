/*
 * Carries four int fields, each zero until set, with Lombok @Data accessors.
 */
package com.ixtavan.wedo.dal.office.dto;

import lombok.Data;

@Data
public class CommentForAssistantDto {
    private int academic;
    private int attitude;
    private int carefulDegree;
    private int fqaOffline;
}
