package com.ixtavan.wedo.sal.dto.clazz;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import lombok.Data;

/**
 * A join preview request: the class id and the student to put into it.
 */
@Data
public class JoinClassDto {
    private Long id;
    private IdAndNameDto student;
}
