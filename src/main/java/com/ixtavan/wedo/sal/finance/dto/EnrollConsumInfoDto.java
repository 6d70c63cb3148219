package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One sub-type of an enrolled course: its lessons bought and consumed.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EnrollConsumInfoDto extends IdAndNameDto {
    private int totalLesson;
    private int consumLesson;
}
