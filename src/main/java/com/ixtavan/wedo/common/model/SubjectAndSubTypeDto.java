/*
 * Lombok @Data holder that adds a collection of IdAndNameDto subTypes to IdAndNameDto.
 */
package com.ixtavan.wedo.common.model;

import java.util.Collection;

import lombok.Data;

@Data
public class SubjectAndSubTypeDto extends IdAndNameDto {

    private Collection<IdAndNameDto> subTypes;

}
