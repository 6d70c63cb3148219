/*
 * Declares access to EnrollStudentSnapshot rows, adding to the CommonDao basics one lookup of a
 * student's snapshots by student id.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.EnrollStudentSnapshot;

import java.util.List;

public interface EnrollStudentSnapshotDao extends CommonDao<EnrollStudentSnapshot> {

    List<EnrollStudentSnapshot> getByStudentId(Long studentId);

}
