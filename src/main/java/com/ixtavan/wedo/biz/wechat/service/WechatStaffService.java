/*
 * Staff-facing queries for the WeChat side. They return paged student and clue lists scoped to the
 * logged-in user, plus count lookups. Each list method takes a PageDto, and the clue lists also
 * take a next-follow-time string.
 */
package com.ixtavan.wedo.biz.wechat.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatClueInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentInfo;
import com.ixtavan.wedo.common.model.BaseLoginUser;

import java.util.List;

public interface WechatStaffService {

    /*获取教务查看销售所带的学生*/
    List<WechatStudentInfo> getStudentsList(BaseLoginUser loginUser, Long saleId, PageDto page);

    /*获取tmk线索*/
    List<WechatClueInfo> getClueTmkList(BaseLoginUser loginUser,String nextFollowTime,PageDto page);

    /*获取顾问线索*/
    List<WechatClueInfo> getClueAdviserList(BaseLoginUser loginUser,String nextFollowTime,PageDto page);

    /*获取用户下的客户总数*/
    long getClueCountByUserId(BaseLoginUser loginUser);

    /*获取千聊助教带的学生数目*/
    long getStudentCountByAssistant(BaseLoginUser baseLoginUser);
}
