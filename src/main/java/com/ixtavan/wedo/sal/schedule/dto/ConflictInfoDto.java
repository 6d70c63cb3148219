/*
 * Carries one conflict's integer type code and its detail text.
 */
package com.ixtavan.wedo.sal.schedule.dto;

import lombok.Data;

@Data
public class ConflictInfoDto {
    private int conflictType;
    private String conflictInfo;
    private String conflictTypeStr;  //冲突类别描述
}
