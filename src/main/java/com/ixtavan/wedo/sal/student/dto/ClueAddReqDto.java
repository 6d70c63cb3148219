/*
 * Carries an add-clue request: the inherited student fields plus an allocation type, with
 * validate() rejecting overlong remarks.
 */
package com.ixtavan.wedo.sal.student.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ClueAddReqDto extends StudentBaseDto {

    /**
     * validate() does not check this, so null passes.
     */
    private Integer allocationType;

    public void validate() {
        // Null or blank remarks pass; more than 500 characters, counted by String.length(), throws
        // PARAM_ERROR.
        if (StringUtils.isNotBlank(getRemarks()) && getRemarks().length() > BizConf.MAX_CLUE_REMARK_LENGTH) {
            // The message hard-codes the limit, so it must change together with the constant.
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "线索备注最多500个字符");
        }
    }

}
