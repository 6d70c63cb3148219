/*
 * Adds a head image to the id and name pair.
 */
package com.ixtavan.wedo.common.model;

import lombok.Data;

@Data
public class IdAndNameAndHeadImgageDto extends IdAndNameDto {

    private String headImage;

}
