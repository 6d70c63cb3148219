/*
 * Merge view of two clues: each side's id, name and row list, with both lists starting empty
 * instead of null.
 */
package com.ixtavan.wedo.sal.student.dto;

import com.google.common.collect.Lists;

import lombok.Data;

import java.util.List;

@Data
public class ClueMergeRespDto {
    private List<ClueMergeMapDto> clueOne=Lists.newArrayList();
    private long clueOneId;
    private String clueOneName;
    private List<ClueMergeMapDto> clueAnother=Lists.newArrayList();
    private long clueAnotherId;
    private String clueAnotherName;
}
