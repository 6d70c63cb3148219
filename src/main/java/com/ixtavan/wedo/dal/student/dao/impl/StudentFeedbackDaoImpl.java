/*
 * Queries student feedback rows using a map of optional filters, always excluding rows whose
 * is_del is BizConf.FALSE's opposite and sorting by id descending. The single-day lookup builds
 * such a map from a student and an exact feedback date and passes it to the general query with a
 * null page.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.student.dao.StudentFeedbackDao;
import com.ixtavan.wedo.dal.student.po.StudentFeedback;
import com.beust.jcommander.internal.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class StudentFeedbackDaoImpl extends JdbcTemplateDaoSupport<StudentFeedback> implements StudentFeedbackDao {

	@Override
	public List<StudentFeedback> getStudentFeedbackByParams(Map<String, Object> params, PageDto page) {
		SingleSqlBuilder<StudentFeedback> builder = createSqlBuilder();
		// Each filter is added only when its key maps to a non-null value; values must already
		// have the cast types, so for example an Integer under studentId throws
		// ClassCastException.
		if(params.get("studentId") != null) {
			builder.eq("studentId", (Long)params.get("studentId"));
		}
		if(params.get("studentIds") != null) {
			builder.in("studentId", (Set<Long>)params.get("studentIds"));
		}
		if(params.get("learningTaskId") != null) {
			builder.eq("learningTaskId", (Long)params.get("learningTaskId"));
		}
		if(params.get("feedbackDate") != null) {
			builder.eq("feedbackDate", (Date)params.get("feedbackDate"));
		}
		// The range is applied only when both bounds are present as epoch-millisecond Longs; each
		// is widened to a whole day, so a start and end on the same day cover that entire day.
		if(params.get("startTime") != null && params.get("endTime") != null) {
			Date startTime = new Date((Long) params.get("startTime"));
			Date endTime = new Date((Long) params.get("endTime"));
			startTime = DateUtil.getStartOfDay(startTime);
			endTime = DateUtil.getEndOfDay(endTime);
			builder.between("feedbackDate", startTime, endTime);
		}
		if(params.get("feedbackType") != null) {
			builder.eq("feedbackType", (Integer)params.get("feedbackType"));
		}
		// Rows are kept only when is_del equals BizConf.FALSE, whatever other filters are given.
		builder.eq("is_del", BizConf.FALSE);
		builder.setPage(page);
		builder.desc("id");
		return queryList(builder); 
	}
	
	
	/**
	 * 获取学生某天的反馈，feedbackDate为当天的0点0分0秒的时间戳
	 */
	@Override
	public List<StudentFeedback> getStudentFeedback(Long studentId, Date feedbackDate) {
		Map<String,Object> params = Maps.newHashMap();
		params.put("studentId", studentId);
		params.put("feedbackDate", feedbackDate);
		return getStudentFeedbackByParams(params, null);
	}
	

}
