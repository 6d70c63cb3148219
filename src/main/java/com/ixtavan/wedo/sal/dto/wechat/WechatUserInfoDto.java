/*
 * Carries one user's WeChat-facing profile: identity, schools, avatar and activity counts; Lombok
 * @Data generates getters, setters, equals, hashCode and toString.
 */
package com.ixtavan.wedo.sal.dto.wechat;

import lombok.Data;

@Data
public class WechatUserInfoDto {
    /**
     * Primitive, so an unset id reads as 0, while the boxed fields read as null.
     */
    private long id;//老师id
    private String name;
    private String mobile;
    private String schoolIds;
    private String schoolNames;
    private String headImage;//微信用户头像
    private Integer lessonCount;
    private Integer classCount;
    private Integer teachEffectCount;//授课效果数量，即点评数量
    private Integer lessonRecordCount;//授课记录数量
    private Long lastestLessonTime;//最近课时时间
    private Long clueCount;
    private Long signinCount;
    private Long studentCount;
}
