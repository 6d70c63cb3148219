/*
 * Builds one display row from an EnrollCourse record. Plain fields are copied by name with Spring
 * BeanUtils, the course and discount type codes become labels through their enums' get lookups,
 * and the four stored money amounts are converted back by dividing by BizConf.ONE_YUAN_TO_FEN to 2
 * decimal places.
 */
package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.DiscountType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class EnrollCourseListDto {

    private Long courseId;
    private String courseName;
    private int courseType;
    /**
     * Not on the record itself; filled from the CourseType label after the copy.
     */
    private String courseTypeStr;
    private int discountType;
    private String discountTypeStr;
    private Double coursePrice;
    private Double discountMoney;
    private Double needPay;
    private Double realPay;
    private int isRefund;
    private Long subjectId;
    private String subjectName;

    public static EnrollCourseListDto convertToDto(EnrollCourse source) {
        EnrollCourseListDto target = new EnrollCourseListDto();
        // The money fields are skipped here because they are set below, divided by 100 and rounded
        // to 2 places.
        BeanUtils.copyProperties(source, target, "coursePrice", "needPay", "realPay", "discountMoney");
                // getLabel is called on the lookup result directly, so each stored type code has
                // to resolve to an enum constant.
                target.setCourseTypeStr(CourseType.get(source.getCourseType()).getLabel());
        target.setDiscountTypeStr(DiscountType.get(source.getDiscountType()).getLabel());

        target.setRealPay(BaseUtils.divided(source.getRealPay(), BizConf.ONE_YUAN_TO_FEN,2));
        target.setCoursePrice(BaseUtils.divided(source.getCoursePrice(), BizConf.ONE_YUAN_TO_FEN,2));
        target.setNeedPay(BaseUtils.divided(source.getNeedPay(), BizConf.ONE_YUAN_TO_FEN,2));
        target.setDiscountMoney(BaseUtils.divided(source.getDiscountMoney(), BizConf.ONE_YUAN_TO_FEN,2));
        // Set explicitly from the record after the bulk copy and the money conversion.
        target.setIsRefund(source.getIsRefund());
        return target;
    }

}
