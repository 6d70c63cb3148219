/*
 * Declares lookups of call-to-comment link rows: one row by call id, or lists of rows whose call
 * id or comment id is in a given collection.
 */
package com.ixtavan.wedo.dal.call.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.call.po.StudentCallComment;

import java.util.Collection;
import java.util.List;

public interface StudentCallCommentDao extends CommonDao<StudentCallComment> {

    StudentCallComment getByStudentCallId(long studentCallId);

    List<StudentCallComment> getByStudentCallIds(Collection<Long> studentCallIds);

    List<StudentCallComment> getByCommentIds(Collection<Long> commentIds);
}
