/*
 * Wraps conflict results as a count, an int conflict code and the list of conflicting lessons.
 */
package com.ixtavan.wedo.sal.schedule.dto.response;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * The generated constructor takes count, lessonConflictEnum and conflictList in that field order.
 */
@Data
@AllArgsConstructor
public class LessonConflictRespDto {

    private int count;

    private int lessonConflictEnum;

    private List<LessonConflictInfoDto> conflictList;

}
