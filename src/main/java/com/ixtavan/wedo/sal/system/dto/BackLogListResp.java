/*
 * Flattens a stored backlog record into a list row, turning its expire Date into a Long timestamp
 * and adding display labels for its status and priority codes.
 */
package com.ixtavan.wedo.sal.system.dto;

import com.ixtavan.wedo.common.enums.BackLogStatus;
import com.ixtavan.wedo.common.enums.PriorityType;
import com.ixtavan.wedo.dal.system.po.BackLog;

import org.springframework.beans.BeanUtils;

import lombok.Data;

@Data
public class BackLogListResp {
    private Long id;

    private String  title;//待办事件名称

    private Long expireTime;//截止时间

    private int status;//待办状态

    private Integer clueStatus;

    private Long studentId;

    private Integer clueType;

    private String statusStr;

    private int priorityType;

    private String priorityTypeStr;

    public static BackLogListResp convertToDto(BackLog backLog){
        BackLogListResp backLogListResp = new BackLogListResp();
        // expireTime is skipped because the source holds a Date while this field is a Long; other
        // properties are copied by name.
        BeanUtils.copyProperties(backLog, backLogListResp, new String[]{"expireTime"});
        // getTime() gives epoch milliseconds; a null expire time would throw here.
        backLogListResp.setExpireTime(backLog.getExpireTime().getTime());
        int status = backLog.getStatus();
        int priorityType = backLog.getPriorityType();
        // Each label comes from the enum constant that get resolves for the stored code.
        backLogListResp.setStatusStr(BackLogStatus.get(status).getLabel());
        backLogListResp.setPriorityTypeStr(PriorityType.get(priorityType).getLabel());
        return backLogListResp;
    }
}
