package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.SubjectAndSubTypeDto;

import java.util.List;

import lombok.Data;

/**
 * A teacher's profile as edited and shown: the user's own fields plus the subjects and sub-types
 * the teacher gives, kept as JSON in the teacher's typical-list row.
 */
@Data
public class EditTeacherDto extends IdAndNameDto {
    private String mobile;
    private int phaseType;
    private List<SubjectAndSubTypeDto> subjects;
}
