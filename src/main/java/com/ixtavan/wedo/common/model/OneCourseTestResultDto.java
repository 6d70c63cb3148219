package com.ixtavan.wedo.common.model;

import lombok.Data;

/**
 * One entry of the one-course test-result list. No caller reads an entry's fields, so none are
 * mapped; JacksonUtil skips the properties the remote service sends.
 */
@Data
public class OneCourseTestResultDto {

}
