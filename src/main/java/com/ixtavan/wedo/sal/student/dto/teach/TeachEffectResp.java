/*
 * Adds a testTypeStr text and a list of IdAndNameDto teachers to the effect transfer object.
 */
package com.ixtavan.wedo.sal.student.dto.teach;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class TeachEffectResp extends TeachEffectBase{
    private String testTypeStr;
    private List<IdAndNameDto> teachers;
}
