/*
 * Declares lookups of rows that link a mobile number or user to a WeChat open id and a role, plus
 * a count of student links for each user.
 */
package com.ixtavan.wedo.dal.wechat.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.wechat.po.WechatMobile;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface WechatMobileDao extends CommonDao<WechatMobile> {

    /**
     * 查询
     * mobile为空查跟随人和管理员所有学生微信
     * userId为空或<=0表示系统微信
     */
    List<WechatMobile> getWechatMobiles(String mobile, Long userId, Integer userRole);

    //查询学生与微信关联的个数
    Map<Long, Integer> getStudentWechatCountMap(Collection<Long> userIds);

    /**
     * A null userRole leaves the role unfiltered.
     */
    List<WechatMobile> getWechatMobilesByOpenId(String openId, Integer userRole);
}
