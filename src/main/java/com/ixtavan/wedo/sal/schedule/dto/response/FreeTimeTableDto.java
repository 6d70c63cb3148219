package com.ixtavan.wedo.sal.schedule.dto.response;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A busy time of a teacher or a room: its id and name, and the lesson's start and end in epoch ms.
 */
@Data
@AllArgsConstructor
public class FreeTimeTableDto {

    private Long id;

    private String name;

    private long startTime;

    private long endTime;

}
