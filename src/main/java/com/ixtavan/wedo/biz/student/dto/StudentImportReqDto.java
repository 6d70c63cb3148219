/*
 * Student import request that adds no fields beyond those inherited from BaseImportReqDto.
 */
package com.ixtavan.wedo.biz.student.dto;

import lombok.Data;

@Data
public class StudentImportReqDto extends BaseImportReqDto {
}
