/*
 * Flattens an AuditRecord entity into a list-view DTO, turning its timestamps into Long values and
 * pairing the numeric apply type and status codes with readable labels.
 */
package com.ixtavan.wedo.sal.message.dto;

import com.ixtavan.wedo.common.enums.ApplyType;
import com.ixtavan.wedo.common.enums.AuditStatus;
import com.ixtavan.wedo.dal.message.po.AuditRecord;

import org.springframework.beans.BeanUtils;

import lombok.Data;

@Data
public class AuditRecordListDto {
    private Long id;
    private Long applyId; // 申请人id
    private String applyUserName; // 申请人名字
    private Long auditId; // 审批人id
    private String auditUserName; // 审批人名字
    private Long applyTime; // 申请时间
    private Long auditTime; // 审批时间
    private int applyType; // 申请类型 @ApplyType
    private String applyTypeStr;
    private String content; // 申请内容
    private String applyRemarks; //申请人备注
    private String auditRemarks; //审批人备注
    private int status; // 审批状态 @AuditStatus
    private String statusStr;
    private Long targetId;

    public static AuditRecordListDto convertToDto(AuditRecord entity){
        AuditRecordListDto dto = new AuditRecordListDto();
        // Copies same-named properties but skips the two times, which are set from the entity
        // through getTime below.
        BeanUtils.copyProperties(entity,dto, new String[]{
                "applyTime", "auditTime"
        });
        // Audit time may be null and then stays null in the DTO; apply time is read without such a
        // check.
        if(entity.getAuditTime() != null){
            dto.setAuditTime(entity.getAuditTime().getTime());
        }
        dto.setApplyTime(entity.getApplyTime().getTime());
        // Both labels are found by looking up the stored codes in the ApplyType and AuditStatus
        // enums.
        dto.setApplyTypeStr(ApplyType.get(entity.getApplyType()).getLabel());
        dto.setStatusStr(AuditStatus.get(entity.getStatus()).getLabel());
        return dto;
    }
}
