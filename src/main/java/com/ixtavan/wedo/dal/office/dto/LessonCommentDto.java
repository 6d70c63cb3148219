/*
 * Carries three String fields, null until set, with Lombok-generated accessors and equality.
 */
package com.ixtavan.wedo.dal.office.dto;

import lombok.Data;

@Data
public class LessonCommentDto {
    private String lastAssingmentContent;
    private String content;
    private String assingmentContent;
}
