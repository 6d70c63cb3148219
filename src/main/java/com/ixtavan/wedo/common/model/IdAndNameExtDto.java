/*
 * Lombok @Data holder that adds a Long extId to IdAndNameDto.
 */
package com.ixtavan.wedo.common.model;

import lombok.Data;

@Data
public class IdAndNameExtDto extends IdAndNameDto {

    private Long extId;

}
