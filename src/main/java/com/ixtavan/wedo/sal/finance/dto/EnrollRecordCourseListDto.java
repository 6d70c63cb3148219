/*
 * Builds a display view of a stored enrollment course record. convertToDto copies the shared
 * fields from an EnrollCourse and parses its JSON course detail into a list. It looks up text
 * labels for the course and discount type codes. It then sets the four money amounts through
 * BaseUtils.divided with BizConf.ONE_YUAN_TO_FEN.
 */
package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.DiscountType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollCourseDetail;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.BeanUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class EnrollRecordCourseListDto extends EnrollCourseAddDto {
    private String courseTypeStr;
    private String discountTypeStr;
    private Double realPay;

    /**
     * Static factory. A malformed course detail string surfaces to the caller as one of the
     * declared Jackson or IO exceptions.
     */
    public static EnrollRecordCourseListDto convertToDto(EnrollCourse source)
            throws JsonParseException, JsonMappingException, IOException {
        EnrollRecordCourseListDto target = new EnrollRecordCourseListDto();
        // These properties are excluded so the raw detail string and stored amounts are not copied
        // unchanged; each one is set below from a converted value.
        BeanUtils.copyProperties(source, target, "courseDetail", "coursePrice", "discountMoney", "realPay", "needPay");
        target.setDetails(JacksonUtil.str2List(source.getCourseDetail(), EnrollCourseDetail.class));
        target.setCourseTypeStr(CourseType.get(source.getCourseType()).getLabel());
        target.setDiscountTypeStr(DiscountType.get(source.getDiscountType()).getLabel());
        // Each amount passes 2 as the last argument, the same for all four fields.
        target.setRealPay(BaseUtils.divided(source.getRealPay(), BizConf.ONE_YUAN_TO_FEN, 2));
        target.setCoursePrice(BaseUtils.divided(source.getCoursePrice(), BizConf.ONE_YUAN_TO_FEN, 2));
        target.setNeedPay(BaseUtils.divided(source.getNeedPay(), BizConf.ONE_YUAN_TO_FEN, 2));
        target.setDiscountMoney(BaseUtils.divided(source.getDiscountMoney(), BizConf.ONE_YUAN_TO_FEN, 2));
        return target;
    }
}
