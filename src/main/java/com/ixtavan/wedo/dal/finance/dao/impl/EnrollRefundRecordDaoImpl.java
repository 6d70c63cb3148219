/*
 * Builds a refund-record search from optional filters, pages it when pageDto is given, and returns
 * matches newest createTime first. An absent filter widens the search, except status, which falls
 * back to a fixed pair of audit results.
 */
package com.ixtavan.wedo.dal.finance.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.sqlbuilder.util.Expressions;
import com.ixtavan.wedo.common.enums.AuditStatus;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.finance.dao.EnrollRefundRecordDao;
import com.ixtavan.wedo.dal.finance.po.EnrollRefundRecord;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class EnrollRefundRecordDaoImpl extends JdbcTemplateDaoSupport<EnrollRefundRecord> implements EnrollRefundRecordDao {

	@Override
	public List<EnrollRefundRecord> searchRefund(String query, Long schoolId, Long courseId, Integer payType, Integer channelType,
			Integer status, Long startTime, Long endTime, PageDto pageDto) {
		SingleSqlBuilder<EnrollRefundRecord> builder = createSqlBuilder();
		// A non-blank query matches either studentName or mobile as a substring.
		if (StringUtils.isNoneBlank(query)) {
			builder.or(Expressions.like("studentName", query, MatchMode.ANYWHERE), Expressions.like("mobile", query, MatchMode.ANYWHERE));
		}
		// Zero or negative ids are treated like null and add no filter.
		if (schoolId != null && schoolId > 0) {
			builder.eq("schoolId", schoolId);
		}
		if (courseId != null && courseId > 0) {
			builder.eq("courseId", courseId);
		}
		if (payType != null) {
			builder.eq("payType", payType);
		}
		if (channelType != null) {
			builder.eq("channelType", channelType);
		}
		if (status != null) {
			builder.eq("status", status);
		} else { // 默认只查询拒绝和同意退款的
			builder.in("status", Sets.newHashSet(AuditStatus.REFUSED.getStatus(), AuditStatus.PASS.getStatus()));
		}
		// Both bounds are epoch milliseconds widened to whole days, so passing the same instant
		// for both returns that entire day's refunds. A single bound is ignored.
		if (startTime != null && endTime != null) {
			builder.between("createTime", DateUtil.getStartOfDay(new Date(startTime)), DateUtil.getEndOfDay(new Date(endTime)));
		}
		if (pageDto != null) {
			builder.setPage(pageDto);
		}
		builder.desc("createTime");
		return this.queryList(builder);
	}
}
