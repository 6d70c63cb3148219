package com.ixtavan.wedo.dal.office.dto;

import lombok.Data;

@Data
public class SearchUserSigninReqDto {
    /**
     * Name or mobile of the staff whose sign-ins are searched.
     */
    private String query;
    /**
     * Epoch millis; the time filter applies only when both bounds are set.
     */
    private Long startTime;
    private Long endTime;
}
