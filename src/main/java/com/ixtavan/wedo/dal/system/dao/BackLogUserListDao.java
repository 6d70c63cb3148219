/*
 * Declares reads of BackLogUserList rows, which link back logs to ids, by user ids and type or by
 * back log ids with optional type and userRole filters.
 */
package com.ixtavan.wedo.dal.system.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.system.po.BackLogUserList;

import java.util.Collection;
import java.util.List;

public interface BackLogUserListDao extends CommonDao<BackLogUserList> {

    public List<BackLogUserList> getBackLogByUserIds(Collection<Long> userIds, int type);
    
    public List<BackLogUserList> getBackLogByBids(Collection<Long> backLogIds, Integer type);
    
    /**
     * A null userRole skips the role filter.
     */
    public List<BackLogUserList> getBackLogByBids(Collection<Long> backLogIds, Integer type, Integer userRole);
}
