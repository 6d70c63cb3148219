/*
 * Reads and updates message receive rows for one receiver uid through the shared SQL builder, with
 * an optional read-status filter on most reads. Each query starts from a fresh builder; the
 * updates instead pass a map of values together with the name of the field being written, setting
 * the read status to READ.
 */
package com.ixtavan.wedo.dal.message.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.enums.ReadStatus;
import com.ixtavan.wedo.dal.message.dao.MessageReceiveDao;
import com.ixtavan.wedo.dal.message.po.MessageReceive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository(value = "messageReceiveDao")
public class MessageReceiveDaoImpl extends JdbcTemplateDaoSupport<MessageReceive> implements MessageReceiveDao {

    @Override
    public List<MessageReceive> queryByReceiveUid(Long uid, Integer readStatus) {
        SingleSqlBuilder<MessageReceive> builder = createSqlBuilder();
        builder.eq("receiverUid", uid);
        if (readStatus != null) {
            // A null readStatus returns the receiver's messages in every status.
            builder.eq("readStatus", readStatus);
        }
        return queryList(builder);
    }

    @Override
    public int updateRead(Long receiverUid, Long id) {
        // The map pairs the READ status with receiverUid and id, and readStatus is named as the
        // field to write.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("receiverUid", receiverUid);
        map.put("id", id);
        map.put("readStatus", ReadStatus.READ.getStatus());
        return update(map, "readStatus");
    }

    @Override
    public int updateReadBatch(Long receiverUid, List<Long> ids) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("receiverUid", receiverUid);
        // Here id holds the whole list of ids rather than a single value.
        map.put("id", ids);
        map.put("readStatus", ReadStatus.READ.getStatus());
        return update(map, "readStatus");
    }

    @Override
    public List<MessageReceive> queryByReceiveUidAndMinId(Long uid, Long id, Integer readStatus) {
        SingleSqlBuilder<MessageReceive> builder = createSqlBuilder();
        builder.eq("receiverUid", uid);
        if (id != null) {
            // gt is strict: passing the last id already seen, say 40, returns only rows with id 41
            // and above; a null id gives no lower bound.
            builder.gt("id", id);
        }
        if (readStatus != null) {
            builder.eq("readStatus", readStatus);
        }
        return queryList(builder);
    }

    @Override
    public List<MessageReceive> queryByReceiveBell(Long uid, Integer readStatus) {
        SingleSqlBuilder<MessageReceive> builder = createSqlBuilder();
        builder.eq("receiverUid", uid);
        if (readStatus != null) {
            builder.eq("readStatus", readStatus);
        }
        // Limits the bell list to the first page of 100 rows; no sort order is set.
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(100);
        builder.setPage(pageDto);
        return queryList(builder);
    }

    @Override
    public List<MessageReceive> queryPageByReceiveUid(Long uid, PageDto page) {
        SingleSqlBuilder<MessageReceive> builder = createSqlBuilder();
        builder.eq("receiverUid", uid);
        builder.setPage(page);
        // Unlike the other reads, no read-status filter applies here, and results come newest
        // first.
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public int countByCondition(Long receiverUid, Integer readStatus) {
        SingleSqlBuilder<MessageReceive> builder = createSqlBuilder();
        builder.eq("receiverUid", receiverUid);
        if (readStatus != null) {
            builder.eq("readStatus", readStatus);
        }
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        // A null count result becomes 0.
        return (count == null ? 0 : count);
    }

}
