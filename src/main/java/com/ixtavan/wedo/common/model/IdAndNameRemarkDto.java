/*
 * An id and name with a remark. The constructor fills all three, passing id and name to the
 * parent's two-argument constructor.
 */
package com.ixtavan.wedo.common.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IdAndNameRemarkDto extends IdAndNameDto {

    private String remark;

    public IdAndNameRemarkDto(Long id, String name, String remark) {
        super(id, name);
        this.remark = remark;
    }

}
