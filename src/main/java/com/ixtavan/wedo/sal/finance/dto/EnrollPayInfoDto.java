/*
 * Gives the payment summary of one enrollment. convertToDto copies the record's id and discount
 * type, looks up the discount label, and divides the stored price, need-pay and real-pay amounts
 * by BizConf.ONE_YUAN_TO_FEN to 2 decimal places. The discount amount is converted the same way,
 * but only when it is positive.
 */
package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.DiscountType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;

import lombok.Data;

import org.apache.commons.lang.math.NumberUtils;

@Data
public class EnrollPayInfoDto {
    private Long id;
    private Double needPay = NumberUtils.DOUBLE_ZERO;
    private Double coursePrice = NumberUtils.DOUBLE_ZERO;
    private int discountType;
    private String discountTypeStr;
    /**
     * This default is what callers receive when convertToDto leaves the discount unset.
     */
    private Double discountMoney = NumberUtils.DOUBLE_ZERO;
    private Double realPay = NumberUtils.DOUBLE_ZERO;

    public static EnrollPayInfoDto convertToDto(EnrollCourse enrollCourse) {
        EnrollPayInfoDto dto = new EnrollPayInfoDto();
        dto.setId(enrollCourse.getId());
        dto.setDiscountType(enrollCourse.getDiscountType());
        dto.setCoursePrice(BaseUtils.divided(enrollCourse.getCoursePrice(), BizConf.ONE_YUAN_TO_FEN,2));
        // The label is read from the enum constant that DiscountType.get returns, with no check on
        // the result.
        dto.setDiscountTypeStr(DiscountType.get(enrollCourse.getDiscountType()).getLabel());//discountType对应的label
        dto.setNeedPay(BaseUtils.divided(enrollCourse.getNeedPay(), BizConf.ONE_YUAN_TO_FEN,2));
        dto.setRealPay(BaseUtils.divided(enrollCourse.getRealPay(), BizConf.ONE_YUAN_TO_FEN,2));
        // A null, zero or negative stored discount is not converted and stays at its 0.0 default.
        if(enrollCourse.getDiscountMoney() != null && enrollCourse.getDiscountMoney() >0L){
            dto.setDiscountMoney(BaseUtils.divided(enrollCourse.getDiscountMoney(), BizConf.ONE_YUAN_TO_FEN,2));
        }
        return dto;
    }
}
