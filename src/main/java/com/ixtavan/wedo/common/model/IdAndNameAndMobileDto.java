/*
 * An id and name with a mobile number and gender. The three-argument constructor leaves gender at
 * 0, which GenderType reads as not chosen.
 */
package com.ixtavan.wedo.common.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IdAndNameAndMobileDto extends IdAndNameDto {

    private String mobile;

    private int gender;

    public IdAndNameAndMobileDto(Long id, String name, String mobile) {
        super(id, name);
        this.mobile = mobile;
    }

}
