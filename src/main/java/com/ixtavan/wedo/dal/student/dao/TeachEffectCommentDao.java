/*
 * Declares access to StudentTeachEffectComment rows: reading the comments of one or many effect
 * ids, deleting comments by id in a batch, and listing or counting a teacher's comments by audit
 * status.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffectComment;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface TeachEffectCommentDao extends CommonDao<StudentTeachEffectComment> {

    List<StudentTeachEffectComment> getCommentByEffectId(long effectId);

    List<StudentTeachEffectComment> getCommentByEffectIds(Collection<Long> effectIds);

    void deleteCommentByIds(Collection<Long> ids);

    /**
     * In the list query the audit status and time bounds are objects that may be null, but the
     * count takes a primitive int auditStatus, so it always needs a value.
     */
    List<StudentTeachEffectComment> getCommentByTeacher(long teacherId, Integer auditStatus, Date beginTime, Date endTime);

    int getCommentCountByTeacher(long teacherId, int auditStatus);
}
