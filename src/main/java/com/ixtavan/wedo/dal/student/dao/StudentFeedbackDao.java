/*
 * Declares access to StudentFeedback rows: one query by student id and a Date, and a paged query
 * whose filters come as a name-to-value map with a PageDto.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.StudentFeedback;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface StudentFeedbackDao extends CommonDao<StudentFeedback> {

    List<StudentFeedback> getStudentFeedback(Long studentId, Date stampDate);

    List<StudentFeedback> getStudentFeedbackByParams(Map<String, Object> params, PageDto pageDto);

}
