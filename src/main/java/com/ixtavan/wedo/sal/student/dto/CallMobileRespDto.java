package com.ixtavan.wedo.sal.student.dto;

import lombok.Data;

/**
 * One number of a student to call: the student's own or a contact's.
 */
@Data
public class CallMobileRespDto {
    private String mobile;
    private String name;
    private int relationType;
    private String relationTypeStr;
}
