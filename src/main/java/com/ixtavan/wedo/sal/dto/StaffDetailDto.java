/*
 * Carries a staff member's detail: mobile, school ids, supervisor id and name, and roles as
 * id-name pairs.
 */
package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import java.util.Collection;

import lombok.Data;

@Data
public class StaffDetailDto extends IdAndNameDto {
    private String mobile;
    private Collection<Long> schoolIds;
    private Long supervisor;
    private String supervisorName;
    private Collection<IdAndNameDto> roles;
}
