/*
 * Declares access to StudentTeachEffect rows: one row by effect id, a paged batch by a collection
 * of ids, and the effects of one student by student id.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffect;

import java.util.Collection;
import java.util.List;

public interface TeachEffectDao extends CommonDao<StudentTeachEffect> {

    StudentTeachEffect getTeachEffectById(long effectId);

    List<StudentTeachEffect> getTeachEffectByIds(Collection<Long> ids, PageDto pageDto);

    List<StudentTeachEffect> getTeachEffectsByStudent(long studentId);
}
