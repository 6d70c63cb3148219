/*
 * Summary totals: a lesson count plus an amount held as a long and as text.
 */
package com.ixtavan.wedo.sal.finance.dto;

import lombok.Data;

@Data
public class LessonStudentSummaryDto {
    private int lessonCount;
    private long unconsumPrice;
    private String unconsumPriceStr;
}
