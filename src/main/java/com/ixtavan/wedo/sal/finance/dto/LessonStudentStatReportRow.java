/*
 * Accumulates per-school report totals, a lesson count and an unconsumPrice sum in fen, each
 * growing by repeated adds, with a two-decimal yuan string kept beside the sum.
 */
package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.util.BaseUtils;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from these fields.
 */
@Data
public class LessonStudentStatReportRow {
    private long schoolId;
    private String schoolName;
    private long unconsumPrice;
    private String unconsumPriceStr;
    private int lessonCount;
    
    /**
     * Adds to the running total rather than replacing it.
     */
    public void increaseLessonCount(int add) {
        lessonCount += add;
    }
    
    /**
     * Rebuilds unconsumPriceStr after each add, so 12345 shows as "123.45". Calling
     * setUnconsumPrice does not refresh it.
     */
    public void addUnconsumPrice(long price) {
        unconsumPrice += price;
        unconsumPriceStr = String.format("%.2f", BaseUtils.divided(unconsumPrice, BizConf.ONE_YUAN_TO_FEN, 2));
    }
}
