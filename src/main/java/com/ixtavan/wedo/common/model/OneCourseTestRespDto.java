/*
 * Lombok @Data holder that pairs a list of OneCourseTestResultDto with three int counters.
 */
package com.ixtavan.wedo.common.model;

import java.util.List;

import lombok.Data;

@Data
public class OneCourseTestRespDto {

    private int totalCount;
    private int currentIndex;
    private int itemCount;
    private List<OneCourseTestResultDto> list;

}
