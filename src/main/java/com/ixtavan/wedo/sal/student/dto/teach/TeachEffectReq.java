package com.ixtavan.wedo.sal.student.dto.teach;

import lombok.Data;

/**
 * A learning-effect sheet as it is saved, with the teachers who are to comment on it.
 */
@Data
public class TeachEffectReq extends TeachEffectBase {
    /**
     * 点评老师id，逗号分隔
     */
    private String userIds;
}
