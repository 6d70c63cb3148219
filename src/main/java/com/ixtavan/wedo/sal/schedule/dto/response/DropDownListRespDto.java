/*
 * Response DTO bundling four option lists; class and student entries carry a remark beside id and
 * name, while teacher entries have only id and name.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.IdAndNameRemarkDto;

import lombok.Data;

import java.util.List;

@Data
public class DropDownListRespDto {

    private List<IdAndNameRemarkDto> classes;

    private List<IdAndNameRemarkDto> students;

    private List<IdAndNameDto> teachers;

    /**
     * SchoolAndRoomRelateDto is used without an import, so it resolves to this same package.
     */
    private List<SchoolAndRoomRelateDto> schoolAndRooms;


}
