/*
 * Extends the base import row with an allocation type, and equality ignores inherited fields.
 */
package com.ixtavan.wedo.biz.student.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class ClueImportReqDto extends BaseImportReqDto {

    private int autoAllocClueType;
}
