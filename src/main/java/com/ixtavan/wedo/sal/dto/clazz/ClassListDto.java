/*
 * Builds the list view of a class from its stored row. convertToDto copies the row's own fields
 * and turns its dates into epoch milliseconds. studentCount, schools and courses are left at 0 and
 * null for the caller to fill.
 */
package com.ixtavan.wedo.sal.dto.clazz;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import java.util.Collection;

import lombok.Data;

/**
 * A class as listed and shown: its own fields (dates in epoch milliseconds), its schools, its
 * courses and its number of students.
 */
@Data
public class ClassListDto extends IdAndNameDto {
    private String code;
    private int classType;
    private int status;
    private int countLimit;
    private Long startTime;
    private Long endTime;
    private String remark;
    private int studentCount;
    private Collection<IdAndNameDto> schools;
    private Collection<IdAndNameDto> courses;

    public static ClassListDto convertToDto(com.ixtavan.wedo.dal.edu.po.Class source) {
        ClassListDto target = new ClassListDto();
        target.setId(source.getId());
        target.setName(source.getName());
        target.setCode(source.getCode());
        target.setClassType(source.getClassType());
        target.setStatus(source.getStatus());
        target.setCountLimit(source.getCountLimit());
        // A missing start or end date stays null here instead of failing on getTime(); a present
        // one becomes epoch milliseconds.
        target.setStartTime(source.getStartTime() == null ? null : source.getStartTime().getTime());
        target.setEndTime(source.getEndTime() == null ? null : source.getEndTime().getTime());
        target.setRemark(source.getRemark());
        return target;
    }
}
