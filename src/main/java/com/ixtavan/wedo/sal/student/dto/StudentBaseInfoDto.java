package com.ixtavan.wedo.sal.student.dto;

import lombok.Data;

/**
 * A student or clue as a picker shows it: id, name, mobile, gender, frozen flag and clue status.
 */
@Data
public class StudentBaseInfoDto {
    private Long id;
    private String name;
    private String mobile;
    private int gender;
    // 学生状态（是否冻结）
    private int isFrozen;
    private int status;
}
