package com.ixtavan.wedo.sal.office.dto;

import lombok.Data;

/**
 * The times are epoch millis; date is any instant of the sign-in day.
 */
@Data
public class StudentSigninReqDto {
    private Long studentId;
    private Long date;
    private Long signinTime;
    private Long leaveTime;
}
