/*
 * Merge request holding the primary and minor clue ids plus the chosen field values, an empty list
 * by default.
 */
package com.ixtavan.wedo.sal.student.dto;

import com.beust.jcommander.internal.Lists;

import lombok.Data;

import java.util.List;

@Data
public class ClueMergeReqDto {
    private long primaryClueId;
    private long minorClueId;
    private List<ClueMergeBaseReq> values=Lists.newArrayList();
}
