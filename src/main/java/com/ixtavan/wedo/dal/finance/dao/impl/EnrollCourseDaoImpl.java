/*
 * Reads enroll_course rows, the courses attached to each enrollment, for the finance layer. Most
 * methods build a SingleSqlBuilder from createSqlBuilder and add equality, IN, ordering or paging
 * conditions keyed by entity property names. They hand it to queryList, uniqueResult or
 * queryForObject from JdbcTemplateDaoSupport. The class-count and report methods instead write SQL
 * against enroll_course joined to enroll_record on enroll_id and run it through the
 * named-parameter JdbcTemplate, so they use column names. queryEnrollCourse and the five-argument
 * getTotalCountEnrollCourse apply the same filters, giving one page of report rows and the total
 * needed to page through them.
 */
package com.ixtavan.wedo.dal.finance.dao.impl;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.util.query.BatchQueryCallback;
import com.ixtavan.tianxiao.util.query.MapBatchQueryTemplate;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.finance.dao.EnrollCourseDao;
import com.ixtavan.wedo.dal.finance.dto.EnrollCourseReportDto;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class EnrollCourseDaoImpl extends JdbcTemplateDaoSupport<EnrollCourse> implements
		EnrollCourseDao {

	/**
	 * A null or negative isLock skips the lock filter, so -1 returns locked and unlocked rows
	 * alike. Refunded rows are not excluded here, unlike the three-argument overload.
	 */
	@Override
	public List<EnrollCourse> searchEnrollCourseByCourseId(Collection<Long> courseIds, Integer isLock) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.in("courseId", courseIds);
		if (isLock != null && isLock >= 0)
			builder.eq("isLock", isLock);
		return queryList(builder);
	}

	/**
	 * Applies no lock or refund filter, so refunded enrollments come back too, newest createTime
	 * first.
	 */
	@Override
	public List<EnrollCourse> getEnrollCourseByCourseId(Collection<Long> courseIds) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.in("courseId", courseIds);
		builder.desc("createTime");
		return queryList(builder);
	}


	@Override
	public Map<Long, List<EnrollCourse>> getEnrollCourseByEnrollIds(Collection<Long> enrollIds) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.in("enrollId", enrollIds);
		List<EnrollCourse> result = queryList(builder);
		// Groups rows by enrollId, keeping query order inside each list. An enrollment with no
		// rows gets no key, and an empty result yields an empty map rather than null.
		Map<Long, List<EnrollCourse>> cache = Maps.newHashMap();
		if (CollectionUtils.isNotEmpty(result)) {
			for (EnrollCourse course : result) {
				Long enrollId = course.getEnrollId();
				if (cache.containsKey(enrollId)) {
					cache.get(enrollId).add(course);
				} else {
					List<EnrollCourse> courses = Lists.newArrayList(course);
					cache.put(enrollId, courses);
				}
			}
		}
		return cache;
	}

	/**
	 * Returns every course of one enrollment, with no lock or refund filter and no ordering.
	 */
	@Override
	public List<EnrollCourse> getEnrollCourseByEnrollId(Long enrollId) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.eq("enrollId", enrollId);
		return queryList(builder);
	}

	@Override
	public List<EnrollCourse> searchEnrollCourseByCourseId(Collection<Long> enrollIds,
	    Collection<Long> courseIds, Integer isLock) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.in("enrollId", enrollIds);
		// An empty or null courseIds drops the course condition, so all non-refunded courses of
		// the given enrollments are returned.
		if (CollectionUtils.isNotEmpty(courseIds)) {
			builder.in("courseId", courseIds);
		}
		if (isLock != null && isLock >= 0)
			builder.eq("isLock", isLock);
		// Refunded course rows are excluded whatever isLock is.
		builder.eq("isRefund", BizConf.FALSE);
		return queryList(builder);
	}

	@Override
	public List<EnrollCourse> getEnrollCourseByPagination(Collection<Long> enrollIds, PageDto pageDto) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.in("enrollId", enrollIds);
		// Without a pageDto every matching row is returned.
		if (pageDto != null)
			builder.setPage(pageDto);
		builder.desc("createTime");
		return queryList(builder);
	}

	@Override
	public int getLockedCourseCountByClass(Long classId) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.eq("lockClassId", classId);
		// Counts distinct courseId values among rows locked to the class, so two enrollments of
		// the same course count once; a null result becomes 0.
		builder.distinctCount("courseId");
		Integer count = queryForObject(builder, Integer.class);
		return count == null ? 0 : count;
	}

	@Override
	public EnrollCourse getEnrollCourse(Long enrollId, Long courseId) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.eq("enrollId", enrollId);
		builder.eq("courseId", courseId);
		return uniqueResult(builder);
	}

	/**
	 * Exact lock match with refunded rows excluded, across all classes and enrollments.
	 */
	@Override
	public List<EnrollCourse> getEnrollCourses(int isLock) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.eq("isLock", isLock);
		builder.eq("isRefund", BizConf.FALSE);
		return queryList(builder);
	}

	@Override
	public List<EnrollCourse> getEnrollCourseByClassId(Long classId, int isLock, Integer isRefund) {
		SingleSqlBuilder<EnrollCourse> builder = createSqlBuilder();
		builder.eq("isLock", isLock);
		builder.eq("lockClassId", classId);
		// A null isRefund returns both refunded and non-refunded rows locked to the class.
		if (isRefund != null)
			builder.eq("isRefund", isRefund);
		return queryList(builder);
	}

	@Override
	public Map<Long, Integer> batchQueryClassStudentCount(Collection<Long> classIds) {
        // Counts distinct students per locked class, using only enrollments with pay_type 0 and
        // course rows not refunded. Classes with no such rows get no entry from the query.
        String sql = "SELECT ec.lock_class_id, count(distinct er.student_id) as count FROM enroll_course ec, enroll_record er where ec.lock_class_id in(:classIds) and ec.enroll_id=er.id and er.pay_type=0 and ec.is_refund=0 group by ec.lock_class_id";
        // Shared by every callback call; each doQuery replaces the classIds entry with its own
        // collection before running the query.
        final Map<String, Object> params = Maps.newHashMap();
        MapBatchQueryTemplate<Long, Long, Integer> query = new MapBatchQueryTemplate<>();
        Map<Long, Integer> countMap = query.batchQuery(classIds, new BatchQueryCallback<Long, Map<Long, Integer>>() {
            @Override
            public Map<Long, Integer> doQuery(Collection<Long> querySet) {
                params.put("classIds", querySet);
                Map<Long, Integer> classCountMap = getNamedJdbcTemplate().query(sql.toString(),
                		params, new ResultSetExtractor<Map<Long, Integer>>() {
							@Override
							public Map<Long, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
								Map<Long, Integer> map = Maps.newHashMap();
								while (rs.next()) {
									// GROUP BY yields one row per class, so the null check only
									// keeps the first value if a class id were to repeat.
									if (map.get(rs.getLong("lock_class_id")) == null) {
										map.put(rs.getLong("lock_class_id"), rs.getInt("count"));
									}
								}
								return map;
                            }
                        });
                return classCountMap;
            }
        });
        return countMap;
	}

    @Override
    public List<EnrollCourseReportDto> queryEnrollCourse(Long subjectId, Integer courseType, Long schoolId, Date startTime, Date endTime,
            PageDto pageDto) {
    	// The wc.* columns supply the course fields read below, while student_id and enroll_time
    	// come from the enrollment. pay_type 0 limits the report to those enrollments.
    	StringBuffer sql = new StringBuffer("SELECT we.student_id,we.enroll_time, wc.* FROM enroll_record we, enroll_course wc where we.pay_type=0 and we.id=wc.enroll_id");
    	Map<String, Object> params = Maps.newHashMap();
    	// A zero or negative subjectId means no subject filter, whereas courseType and schoolId
    	// filter whenever they are non-null.
    	if (subjectId != null && subjectId > 0) {
    		sql.append(" and ").append("wc.subject_id=:subjectId");
    		params.put("subjectId", subjectId);
    	}
    	
    	if (courseType != null) {
    		sql.append(" and ").append("wc.course_type=:courseType");
    		params.put("courseType", courseType);
    	}
    	
    	if (schoolId != null) {
    		sql.append(" and ").append("we.school_id=:schoolId");
    		params.put("schoolId", schoolId);
    	}
    	
		// The window applies only when both ends are given. The start keeps its time of day, while
		// the end is cut to its date and extended to 23:59:59, so the whole end day is included.
		if (startTime != null && endTime !=null) {
			sql.append(" and ").append("wc.create_time between '").append(BaseUtils.getFormatTime(startTime, "yyyy-MM-dd HH:mm:ss")).append("' and '").append(BaseUtils.getFormatTime(endTime, "yyyy-MM-dd")).append(" 23:59:59'");
		}
    	
		// The offset is (pageNum - 1) * pageSize, so pageNum 3 with pageSize 20 gives limit 40,
		// 20.
		if (pageDto != null) {
			sql.append(" limit ").append((pageDto.getPageNum()-1)*pageDto.getPageSize()).append(", ").append(pageDto.getPageSize());
    	}
    	SqlRowSet rs = getNamedJdbcTemplate().queryForRowSet(sql.toString(), params);
    	List<EnrollCourseReportDto> data = Lists.newArrayList();
    	EnrollCourseReportDto item=null;
    	while(rs.next()){
    		item = new EnrollCourseReportDto();
    		Long id = rs.getLong("id");
    		Long enrollId =rs.getLong("enroll_id");
    		Long studentId = rs.getLong("student_id");
    		Long courseId = rs.getLong("course_id");
    		String courseName = rs.getString("course_name");
    		String subjectName = rs.getString("subject_name");
    		Long sid = rs.getLong("subject_id");
    		Integer cType = rs.getInt("course_type");
    		// Turns the stored course type code into its display label through CourseType.
    		String courseTypeStr = CourseType.get(cType).getLabel();
    		Long realPay = rs.getLong("real_pay");
    		Long coursePrice = rs.getLong("course_price");
    		
    		item.setId(id);
    		item.setCourseId(courseId);
    		item.setCourseName(courseName);
    		item.setCourseType(cType);
    		item.setCourseTypeStr(courseTypeStr);
    		item.setEnrollId(enrollId);
    		item.setRealPay(realPay);
    		item.setStudentId(studentId);
    		item.setSubjectId(sid);
    		item.setSubjectName(subjectName);
    		// The enrollment time goes into the DTO as epoch milliseconds taken from the
    		// timestamp.
    		item.setEnrollTtime(rs.getTimestamp("enroll_time").getTime());
    		item.setCoursePrice(coursePrice);
    		
    		data.add(item);
    	}
        return data;
    }

    @Override
    public int getTotalCountEnrollCourse(Long subjectId, Integer courseType, Long schoolId, Date startTime, Date endTime) {
    	// Same joins and filters as queryEnrollCourse but without paging; it counts course rows so
    	// callers can work out page totals.
    	StringBuffer sql = new StringBuffer("SELECT count(wc.id) as c FROM enroll_record we, enroll_course wc where we.pay_type=0 and we.id=wc.enroll_id");
		Map<String, Object> params = Maps.newHashMap();
		if (subjectId != null && subjectId > 0) {
			sql.append(" and ").append("wc.subject_id=:subjectId");
			params.put("subjectId", subjectId);
		}
		
		if (courseType != null) {
			sql.append(" and ").append("wc.course_type=:courseType");
			params.put("courseType", courseType);
		}
		
		if (schoolId != null) {
			sql.append(" and ").append("we.school_id=:schoolId");
			params.put("schoolId", schoolId);
		}
		
		if (startTime != null && endTime !=null) {
			sql.append(" and ").append("wc.create_time between '").append(BaseUtils.getFormatTime(startTime, "yyyy-MM-dd HH:mm:ss")).append("' and '").append(BaseUtils.getFormatTime(endTime, "yyyy-MM-dd")).append(" 23:59:59'");
		}
		
		Integer count = getNamedJdbcTemplate().queryForObject(sql.toString(), params, Integer.class);
		// A null count is reported as 0.
		return count==null?NumberUtils.INTEGER_ZERO:count;
    }
    
    @Override
    public int getTotalCountEnrollCourse(Long studentId) {
    	
    	// Counts all course rows of the student's enrollments; unlike the report count, there is
    	// no pay_type filter or time window.
    	String sql = "select count(wc.id) from enroll_record we, enroll_course wc where we.id=wc.enroll_id and we.student_id=:studentId";
		Map<String, Object> params = Maps.newHashMap();
		params.put("studentId", studentId);
		
		Integer count = getNamedJdbcTemplate().queryForObject(sql.toString(), params, Integer.class);
		return count==null?NumberUtils.INTEGER_ZERO:count;
    }
}
