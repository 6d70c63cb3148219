/*
 * Lombok data holder pairing a phase type, its label and a duration.
 */
package com.ixtavan.wedo.biz.wechat.dto;

import lombok.Data;

@Data
public class PhaseTypeDuration
{
    private Integer phasetype;
    private String phasetypeStr;
    private Double duration;
    
}
