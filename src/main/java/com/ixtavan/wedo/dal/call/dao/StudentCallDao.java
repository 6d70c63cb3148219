/*
 * Declares queries over call records: one call by its call sid, a paged list and a count of calls
 * awaiting sync, and a paged call listing filtered by a parameter map.
 */
package com.ixtavan.wedo.dal.call.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.call.po.StudentCall;

import java.util.List;
import java.util.Map;

public interface StudentCallDao extends CommonDao<StudentCall> {

    StudentCall getByCallSid(String callSid, String... properties);

    List<StudentCall> getSyncCallList(PageDto page, String... properties);

    int getSyncCallCount();

    List<StudentCall> getCallList(Map<String, Object> searchType, PageDto pageable);

}
