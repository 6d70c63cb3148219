/*
 * Builds and runs the two message queries declared by MessageInfoDao. Each method gets a builder
 * from createSqlBuilder, adds its conditions, paging and order, and passes the builder to the
 * inherited queryList, which returns the matching MessageInfo rows.
 */
package com.ixtavan.wedo.dal.message.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.dal.message.dao.MessageInfoDao;
import com.ixtavan.wedo.dal.message.po.MessageInfo;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository(value = "messageInfoDao")
public class MessageInfoDaoImpl extends JdbcTemplateDaoSupport<MessageInfo> implements MessageInfoDao {

    @Override
    public List<MessageInfo> queryMessage(PageDto pageDto) {
        SingleSqlBuilder<MessageInfo> builder = createSqlBuilder();
        // The page is applied to the creation-time descending order below, so page 1 holds the
        // newest messages.
        builder.setPage(pageDto);
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public List<MessageInfo> queryBySenderUid(Long uid, Integer status) {
        SingleSqlBuilder<MessageInfo> builder = createSqlBuilder();
        builder.eq("senderUid", uid);
        // The status condition is added only when a status is given, so the query filters either
        // by sender alone or by sender and status together.
        if (status != null) {
            builder.eq("status", status);
        }
        // Ordering by creation time descending puts a sender's latest messages first in the
        // returned list.
        builder.desc("createTime");
        return queryList(builder);
    }

}
