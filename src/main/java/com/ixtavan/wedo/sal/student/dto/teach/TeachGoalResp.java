/*
 * Adds an isAssureStr text field to the goal transfer object.
 */
package com.ixtavan.wedo.sal.student.dto.teach;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class TeachGoalResp extends TeachGoalBase{
    private String isAssureStr;
}
