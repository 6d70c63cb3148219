/*
 * Carries an enrollment-course request and turns it into an EnrollCourse record through
 * convertToPo. The detail list becomes one string in the record, each money amount is scaled by
 * BizConf.ONE_YUAN_TO_FEN, and a single Date fills both createTime and updateTime. The stored
 * realPay comes from getRealPay rather than from a field, so any change to that method changes
 * what is saved.
 */
package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.DiscountType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollCourseDetail;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang.math.NumberUtils;

@Data
public class EnrollCourseAddDto {
    private Long id;
    private Long courseId;
    private String courseName;
    private List<EnrollCourseDetail> details;
    private Long subjectId;
    private String subjectName;
    private int courseType;
    private int courseLevel;
    /**
     * Starts at DiscountType.NONE's type so an omitted value is not null, though convertToPo still
     * checks for null because the setter can clear it.
     */
    private Integer discountType = DiscountType.NONE.getType();
    private Double coursePrice;
    /**
     * Must not be null: convertToPo unboxes it in its comparison with zero.
     */
    private Double discountMoney = NumberUtils.DOUBLE_ZERO;
    /**
     * Has no default and feeds both needPay and, through getRealPay, realPay of the record.
     */
    private Double needPay;

    public EnrollCourse convertToPo() {
        Date now = new Date();
        EnrollCourse target = new EnrollCourse();
        // The whole list is serialized by JacksonUtil into the single courseDetail column instead
        // of being stored row by row.
        target.setCourseDetail(JacksonUtil.obj2Str(details));
        target.setCourseId(courseId);
        target.setCourseLevel(courseLevel);
        target.setCourseName(courseName);
        // Money goes in through BaseUtils.multiply with 100 and comes back out through
        // BaseUtils.divided by 100 in the read DTOs; keep both factors matched.
        target.setCoursePrice(BaseUtils.multiply(coursePrice, BizConf.ONE_YUAN_TO_FEN));
        target.setCourseType(courseType);
        target.setCreateTime(now);
        // A zero or negative discount is stored as 0.
        if (this.discountMoney <= NumberUtils.DOUBLE_ZERO) {
            target.setDiscountMoney(NumberUtils.LONG_ZERO);
        } else {
            target.setDiscountMoney(BaseUtils.multiply(this.discountMoney, BizConf.ONE_YUAN_TO_FEN));
        }
        // A missing or negative type falls back to DiscountType.NONE.
        if (this.discountType == null || this.discountType < 0) {
            target.setDiscountType(DiscountType.NONE.getType());
        } else {
            target.setDiscountType(this.discountType);
        }
        target.setNeedPay(BaseUtils.multiply(this.needPay, BizConf.ONE_YUAN_TO_FEN));
        target.setSubjectId(subjectId);
        target.setSubjectName(subjectName);
        target.setUpdateTime(now);
        target.setRealPay(BaseUtils.multiply(getRealPay(), BizConf.ONE_YUAN_TO_FEN));
        // New records start unlocked with lockClassId 0.
        target.setIsLock(BizConf.FALSE);
        target.setLockClassId(0L);
        return target;
    }

    /**
     * Returns needPay as it is, so the record's realPay equals its needPay after conversion.
     */
    public Double getRealPay() {
        //真正的支付金额  目前为应付金额
        return this.needPay;
    }
}
