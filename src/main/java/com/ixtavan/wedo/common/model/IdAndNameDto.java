/*
 * A plain id and name pair, built either empty or with both values.
 */
package com.ixtavan.wedo.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdAndNameDto {

    private Long id;

    private String name;

}
