package com.ixtavan.wedo.biz.wechat.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatTeachEffectInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatTeachEffectReq;

import java.util.List;

/*
* 老师-授课效果相关内容
* */
public interface WechatTeachEffectService {

    /*
    * 根据老师id 班级id和课程id 来获取老师的授课效果列表
    * */
    List<WechatTeachEffectInfo> getTeachEffects(long id, WechatTeachEffectReq wechatTeachEffectReq, PageDto pageDto);

    /*
    * 授课效果详情
    * */
    WechatTeachEffectInfo getTeachEffectDetail(long id);

    /*
    * 老师点评
    * */
    long teacheComment(long id, String teacherComment);
}
