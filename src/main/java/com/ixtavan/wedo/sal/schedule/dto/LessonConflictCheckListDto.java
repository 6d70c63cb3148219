/*
 * Packs teacher and room conflict results into two maps, each using the key "pageDto" for paging
 * data and "data" for the conflict list. The four custom setters write map entries instead of
 * fields. Lombok still generates plain accessors for the maps themselves.
 */
package com.ixtavan.wedo.sal.schedule.dto;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonConflictInfoDto;
import com.beust.jcommander.internal.Maps;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class LessonConflictCheckListDto {
    /**
     * Both maps are created up front so the put-based setters work at once; replacing a map with
     * null through its Lombok setter would make those puts throw.
     */
    private Map<String, Object> teacherConflict = Maps.newHashMap();
    private Map<String, Object> roomConflict = Maps.newHashMap();

    /**
     * Calling this again replaces the earlier "pageDto" entry, because map keys are unique.
     */
    public void setTeacherConflictPageDto(PageDto pageDto) {
        teacherConflict.put("pageDto", pageDto);
    }

    public void setTeacherConflictData(List<LessonConflictInfoDto> teacherConflictData) {
        teacherConflict.put("data", teacherConflictData);
    }

    public void setRoomConflictPageDto(PageDto pageDto) {
        roomConflict.put("pageDto", pageDto);
    }

    public void setRoomConflictData(List<LessonConflictInfoDto> roomConflictData) {
        roomConflict.put("data", roomConflictData);
    }
}
