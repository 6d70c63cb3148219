/*
 * Plain data holder with Lombok @Data accessors for one matching record: its names and mobiles,
 * two contacts, status text, creation time and staff names.
 */
package com.ixtavan.wedo.sal.student.dto;

import lombok.Data;

@Data
public class RepeatClueRespDto {

    private long id;
    private String name;
    private String contactsName;   // 联系人
    private String contacts2Name;  // 联系人2
    private String statusStr;
    private String contactsMobile;
    private String contacts2Mobile;
    private String mobile;
    private long createTime;
    private String creatorName;
    private String tmkName;
    private String adviserName;

}
