/*
 * Declares the data-access contract for TeacherTypicalList records: a paged search over a set of
 * user ids, and a single-record lookup by teacher id.
 */
package com.ixtavan.wedo.dal.user.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.user.po.TeacherTypicalList;

import java.util.Collection;
import java.util.List;

public interface TeacherTypicalListDao extends CommonDao<TeacherTypicalList>{

	List<TeacherTypicalList> searchByUserIds(Collection<Long> userIds, PageDto pageDto);

	TeacherTypicalList getTeacherMajorField(Long teacherId);
}
