/*
 * Request body for adding a staff user; callers run validate() first, which throws
 * IllegalArgumentException with the message of the first rule that fails.
 */
package com.ixtavan.wedo.sal.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.ParamValidateUtils;
import com.google.common.base.Preconditions;

import java.util.Collection;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 新增校区员工
 */
@Data
public class UserAddReq extends IdAndNameDto {

    private String mobile;
    private Collection<Long> schoolIds;
    private Long supervisor;
    private String supervisorName;
    private Collection<Long> roleIds;

    /**
     * Checks run in this order and stop at the first failure, so a blank name is reported before
     * any mobile, school, supervisor or role problem.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(getName()), "员工姓名不能为空并且长度不能超过【20】字符");
        // getName() cannot be null here because isNotBlank above already rejected null; the limit
        // comes from BizConf.MAX_NAME_LENGTH, not the literal in the message.
        Preconditions.checkArgument(getName().length() <= BizConf.MAX_NAME_LENGTH, "员工姓名长度不能超过【20】字符");
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "员工手机号码不能为空");
        Preconditions.checkArgument(ParamValidateUtils.validateMobile(mobile), "手机号码格式不正确");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(schoolIds), "请选择员工所属校区");
        Preconditions.checkArgument(supervisor != null, "请选择员工上级");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(roleIds), "请选择员工角色");
    }
}
