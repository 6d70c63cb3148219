/*
 * Lombok holder pairing a sub-type with total and left lesson counts.
 */
package com.ixtavan.wedo.sal.dto.clazz;

import lombok.Data;

@Data
public class JoinClassSubTypeResp {
    private int totalLessons;
    private int leftLessons;
    private Long subTypeId;
    private String subTypeName;
}
