/*
 * Pairs a campus id and name with the id-name list of its classrooms.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import java.util.List;

import lombok.Data;

@Data
public class SchoolAndRoomRelateDto extends IdAndNameDto {
    //校区下教室列表
    private List<IdAndNameDto> rooms;
}
