/*
 * Flattens an enrollment list record into an export row whose fields are all display-ready, with
 * the creation time turned into formatted text and the other same-named properties copied across
 * by Spring's BeanUtils.
 */
package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.component.permission.util.BaseUtils;

import java.util.Date;

import lombok.Data;

import org.springframework.beans.BeanUtils;

//导出数据不同的结构
@Data
public class ExportEnrollRecordDto {
    private String createTime;
    private String studentName;
    private String mobile;
    private String studySchool;
    private String content;
    private Double realPrice;
    private String payTypeStr;
    private String schoolName;
    private String tmk;
    private String adviser;
    private String assistant;
    private String channelTypeStr;
    private String sourceDetail;
    private String agent;

    public static ExportEnrollRecordDto convertToDto(EnrollRecordListDto enrollRecord) {
        ExportEnrollRecordDto output = new ExportEnrollRecordDto();
        // Properties are matched by name and compatible type; createTime is skipped because the
        // source value is passed to new Date as milliseconds, while this row holds text.
        BeanUtils.copyProperties(enrollRecord, output, new String[] {"createTime"});
        // Formats to minute precision, so a time of 09:05:42 comes out ending in "09:05".
        output.setCreateTime(BaseUtils.getFormatTime(new Date(enrollRecord.getCreateTime()),
                        "yyyy-MM-dd HH:mm"));
        return output;
    }

}
