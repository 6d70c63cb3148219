/*
 * Lombok @Data holder that adds an int clueStatus to IdAndNameDto.
 */
package com.ixtavan.wedo.common.model;

import lombok.Data;

@Data
public class IdAndNameAndRoleDto extends IdAndNameDto {

    private int clueStatus;

}
