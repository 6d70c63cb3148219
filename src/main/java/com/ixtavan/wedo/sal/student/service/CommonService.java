/*
 * Declares name-based lookups that return id-and-name pairs for clues or students; one clue
 * overload adds status and type filters.
 */
package com.ixtavan.wedo.sal.student.service;

import com.ixtavan.wedo.common.model.IdAndNameDto;

import java.util.List;

public interface CommonService {
    List<IdAndNameDto> getClueIDandName(int clueStatus, int clueType, Integer oceanClueType, String name);

    List<IdAndNameDto> getClueIDandName(String name);

    List<IdAndNameDto> getStudentAllIDandName(String name);
}
