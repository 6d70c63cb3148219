/*
 * Reads enroll records through the criteria builder inherited from the DAO support, and runs two
 * hand-written SQL joins against enroll_course. The search overloads all pass through the
 * seven-argument searchEnrollRecord, giving null for the filters they omit, so changing its filter
 * rules changes every overload. The aggregate methods turn a null scalar result into zero. The
 * join queries map SqlRowSet rows by column alias.
 */
package com.ixtavan.wedo.dal.finance.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.enums.EnrollStatus;
import com.ixtavan.wedo.dal.finance.dao.EnrollRecordDao;
import com.ixtavan.wedo.dal.finance.dto.LockCourseListDto;
import com.ixtavan.wedo.dal.finance.po.EnrollRecord;
import com.beust.jcommander.internal.Lists;
import com.beust.jcommander.internal.Maps;
import com.beust.jcommander.internal.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class EnrollRecordDaoImpl extends JdbcTemplateDaoSupport<EnrollRecord> implements EnrollRecordDao {

	/**
	 * Each filter is added only when its argument is non-null, and collections must also be
	 * non-empty. Passing all nulls therefore returns every record, paged if pageDto is given. The
	 * time range applies only when both bounds are present, so a single bound is ignored. Results
	 * come newest enrollTime first.
	 */
	@Override
	public List<EnrollRecord> searchEnrollRecord(Collection<Long> studentIds, Collection<Long> ids, Integer payType, Integer status,
			Date startTime, Date endTime, PageDto pageDto) {
		SingleSqlBuilder<EnrollRecord> builder = createSqlBuilder();
		if (CollectionUtils.isNotEmpty(ids)) {
			builder.in("id", ids);
		}
		if (CollectionUtils.isNotEmpty(studentIds)) {
			builder.in("studentId", studentIds);
		}

		if (payType != null) {
			builder.eq("payType", payType);
		}
		if (status != null) {
			builder.eq("status", status);
		}
		if (pageDto != null) {
			builder.setPage(pageDto);
		}
		if (startTime != null && endTime != null) {
			builder.between("enrollTime", startTime, endTime);
		}
		builder.desc("enrollTime");
		return this.queryList(builder);
	}

	@Override
	public List<EnrollRecord> searchEnrollRecordByIds(Collection<Long> ids, Integer payType, Integer status, Date startTime,
			Date endTime, PageDto pageDto) {
		return searchEnrollRecord(null, ids, payType, status, startTime, endTime, pageDto);
	}

	@Override
	public List<EnrollRecord> searchEnrollRecordBySids(Collection<Long> studentIds, Integer payType, Integer status, Date startTime,
			Date endTime, PageDto pageDto) {
		return searchEnrollRecord(studentIds, null, payType, status, startTime, endTime, pageDto);
	}

	@Override
	public List<EnrollRecord> searchEnrollRecord(Integer payType, Integer status, Date startTime, Date endTime, PageDto pageDto) {
		return searchEnrollRecord(null, null, payType, status, startTime, endTime, pageDto);
	}

	/**
	 * Unlike the search overloads, this applies no paging or status filter, and rows come oldest
	 * updateTime first.
	 */
	@Override
	public List<EnrollRecord> searchEnrollRecordByStudentIds(Collection<Long> studentIds) {
		SingleSqlBuilder<EnrollRecord> builder = createSqlBuilder();
		builder.in("studentId", studentIds);
		builder.asc("updateTime");

		return this.queryList(builder);
	}

	/**
	 * Sums realPrice over the student's NORMAL-status records. SQL SUM yields NULL when no row
	 * matches, which is why a null result is mapped to zero.
	 */
	@Override
	public long searchPriceOfStudent(Long studentId) {
		SingleSqlBuilder<EnrollRecord> builder = createSqlBuilder();
		builder.eq("studentId", studentId);
		builder.eq("status", EnrollStatus.NORMAL.getStatus());
		builder.sum("realPrice");
		Long totalPrice = this.queryForObject(builder, Long.class);

		return totalPrice == null ? NumberUtils.LONG_ZERO : totalPrice;
	}

	/**
	 * Counts the given students' records by id, returning 0 when the scalar comes back null.
	 */
	@Override
	public int getEnrollRecordCount(Collection<Long> studentIds) {
		SingleSqlBuilder<EnrollRecord> builder = createSqlBuilder();
		builder.in("studentId", studentIds);
		builder.count("id");
		Integer count = this.queryForObject(builder, Integer.class);
		return count == null ? 0 : count;
	}

	@Override
	public List<EnrollRecord> getEnrollRecordByCourseIds(String courseIds) {
		SingleSqlBuilder<EnrollRecord> builder = createSqlBuilder();
		// Matches the argument as a substring anywhere in the stored courseIds text, not against a
		// parsed list of ids.
		builder.like("courseIds", courseIds, MatchMode.ANYWHERE);
		return this.queryList(builder);
	}
	
	@Override
	public Collection<Long> getStudentLockedClassIds(Long studentId) {
		// Joins each enroll course to its record and keeps only this student's courses with
		// pay_type 0 that are not refunded. The student_id column is selected but never read.
		String sql = "SELECT er.student_id, ec.lock_class_id FROM enroll_course ec, enroll_record er WHERE er.student_id=:studentId AND ec.enroll_id = er.id AND er.pay_type = 0 AND ec.is_refund = 0";
		Map<String, Object> params = Maps.newHashMap();
		params.put("studentId", studentId);
		
		SqlRowSet rs = this.getNamedJdbcTemplate().queryForRowSet(sql, params);
		Set<Long> classIds = Sets.newHashSet();
		
		while (rs.next()) {
			// getLong returns 0 for SQL NULL, so the positive check drops courses with no locked
			// class. The Set collapses duplicates when several courses lock the same class.
			Long classId = rs.getLong("lock_class_id");
			if (classId != null && classId > 0){
				classIds.add(classId);
			}
		}
		return classIds;
	}
	
	@Override
	public List<LockCourseListDto> getStudentLockedEnrollCourse(Long studentId,Long classId) {
		// Each of this student's course rows locked to classId yields one DTO, and duplicates are
		// kept.
		String sql = "select er.id as eid, ec.id as cid, ec.course_id,ec.lock_class_id from enroll_record er, enroll_course ec where er.id=ec.enroll_id and er.student_id=:studentId and ec.lock_class_id=:classId";
		Map<String, Object> params = Maps.newHashMap();
		params.put("studentId", studentId);
		params.put("classId", classId);
		
		SqlRowSet rs = this.getNamedJdbcTemplate().queryForRowSet(sql, params);
		List<LockCourseListDto> data = Lists.newArrayList();
		LockCourseListDto item = null;
		while (rs.next()) {
			Long cid = rs.getLong("lock_class_id");
			Long enrollId = rs.getLong("eid");
			Long enrollCourseId = rs.getLong("cid");
			Long courseId = rs.getLong("course_id");
			// The constructor takes, in order, the enroll id, enroll course id, course id and
			// class id.
			item = new LockCourseListDto(enrollId, enrollCourseId, courseId, cid);
			data.add(item);
		}
		return data;
	}
	
}
