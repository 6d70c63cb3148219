/*
 * Builds reports of a student's unconsumed lessons, either totalled per school or as paged
 * per-lesson rows, each with an overall summary. Lessons are counted only when their status is
 * locked or unlocked and their join type is normal, inserted or make-up. A keyword or school
 * filter first narrows the student ids through the student search, and an empty match returns
 * null. After the lesson query, getAndCacheSchool loads the students and their schools by id.
 * Lessons whose student or school is not found are dropped. Prices stay as long sums and are
 * formatted only at the end, divided by BizConf.ONE_YUAN_TO_FEN to two places.
 */
package com.ixtavan.wedo.sal.finance.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.dto.LessonStudentStatReportDetail;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.sal.finance.dto.LessonStudentDetailReport;
import com.ixtavan.wedo.sal.finance.dto.LessonStudentDetailReportRow;
import com.ixtavan.wedo.sal.finance.dto.LessonStudentStatReport;
import com.ixtavan.wedo.sal.finance.dto.LessonStudentStatReportRow;
import com.ixtavan.wedo.sal.finance.dto.LessonStudentSummaryDto;
import com.ixtavan.wedo.sal.finance.service.EnrollStudentLessonService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnrollStudentLessonServiceImpl implements EnrollStudentLessonService{
	
	@Autowired
	private EnrollStudentLessonDao enrollStudentLessonDao;
    @Autowired
	private StudentDao studentDao;
    @Autowired
    private SchoolDao schoolDao;
    
	@Override
	public LessonStudentStatReport getStudentUnConsumLessonStat(String studentKeywords, Long schoolId) {
		List<LessonStudentStatReportDetail> lessons = Lists.newArrayList();
		// A filter applies if either a non-blank keyword or a school id is given, and the search
		// is limited to records with the student clue status.
		if(StringUtils.isNotBlank(studentKeywords) || schoolId!=null){
	        List<Student> students = studentDao.searchStudentByParams(studentKeywords, schoolId, null, ClueStatus.STUDENT.getStatus(), null);
			if(CollectionUtils.isNotEmpty(students)){
				Set<Long> studentIds = BaseUtils.getPropertiesList(students, "id");
				lessons = enrollStudentLessonDao.queryStudentUncomsuStat(studentIds, 
						Sets.newHashSet(StudentLessonStatus.UN_LOCK.getStatus(),StudentLessonStatus.LOCK.getStatus()), 
						Sets.newHashSet(JoinLessonType.NORMAL.getStatus(),JoinLessonType.INSERT.getStatus(),JoinLessonType.MAKE_UP.getStatus()));
			}else{
				// No matching student gives null rather than an empty report, so callers must
				// check for it.
				return null;
			}
		}else{
			// With no filter, the overload without student ids is used, covering every student.
			lessons = enrollStudentLessonDao.queryStudentUncomsuStat(
					Sets.newHashSet(StudentLessonStatus.UN_LOCK.getStatus(),StudentLessonStatus.LOCK.getStatus()), 
					Sets.newHashSet(JoinLessonType.NORMAL.getStatus(),JoinLessonType.INSERT.getStatus(),JoinLessonType.MAKE_UP.getStatus()));
		}
		return wrapResult(lessons);
	}
	
	/**
	 * Sets schoolId and schoolName on each passed detail and groups the details by school, so
	 * there is one row per school. Details whose student or school lookup fails are left out of
	 * both the rows and the summary.
	 */
	LessonStudentStatReport wrapResult(List<LessonStudentStatReportDetail> lessons){
		LessonStudentStatReport result = new LessonStudentStatReport();
		LessonStudentSummaryDto summary = new LessonStudentSummaryDto();
		List<LessonStudentStatReportRow> rows = Lists.newArrayList();
		int lessonCount = NumberUtils.INTEGER_ZERO;
		long unconsumPrice = 0;
		Map<Long,List<LessonStudentStatReportDetail>> cache = Maps.newHashMap();
		
		Set<Long> studentIds = BaseUtils.getPropertiesList(lessons, "studentId");
		// The list is positional, with students by id at index 0 and schools by id at index 1,
		// which the next two lines rely on.
		List<Map> sCacheList = getAndCacheSchool(studentIds);
		Map<Long,School> schoolCache = sCacheList.get(1);
		Map<Long,Student> studentCache = sCacheList.get(0);
		
		for(LessonStudentStatReportDetail lesson : lessons){
			Long studentId = lesson.getStudentId();
			Student student = studentCache.get(studentId);
			if(student!=null){
				School school = schoolCache.get(student.getSchoolId());
				if(school!=null){
					lesson.setSchoolId(school.getId());
					lesson.setSchoolName(school.getName());
					
					if(cache.containsKey(school.getId())){
						cache.get(school.getId()).add(lesson);
					}else{
						cache.put(school.getId(), Lists.newArrayList(lesson));
					}
				}
			}
		}
		if(!cache.isEmpty()){
			LessonStudentStatReportRow row = null;
			// Rows follow HashMap key order, so their order is not fixed.
			for(long schoolId : cache.keySet()){
				row = new LessonStudentStatReportRow();
				List<LessonStudentStatReportDetail> subList = cache.get(schoolId);
				for(LessonStudentStatReportDetail detail : subList){
					// Summary totals run across all schools while the row totals stay within one
					// school. For example, details of 3 and 4 lessons priced 1000 and 500 in one
					// school give a row of 7 lessons and 1500, and add the same amounts to the
					// summary.
					lessonCount += detail.getLessonCount();
					unconsumPrice += detail.getUnconsumPrice();
					row.setSchoolId(detail.getSchoolId());
					row.setSchoolName(detail.getSchoolName());
					row.increaseLessonCount(detail.getLessonCount());
					row.addUnconsumPrice(detail.getUnconsumPrice());
				}
				rows.add(row);
			}
		}
		summary.setLessonCount(lessonCount);
		summary.setUnconsumPrice(unconsumPrice);
		summary.setUnconsumPriceStr(String.format("%.2f",BaseUtils.divided(unconsumPrice, BizConf.ONE_YUAN_TO_FEN, 2)));
		result.setRows(rows);
		result.setSummary(summary);
		return result;
	}
	
	/**
	 * Loads only id, name, mobile and schoolId for the students and id and name for the schools,
	 * so callers must not read any other fields. Swapping the two maps in the returned list would
	 * make callers read the wrong one.
	 */
	List<Map> getAndCacheSchool(Collection<Long> studentIds){
		List<Student> students = studentDao.getByIds(studentIds,"id","name","mobile","schoolId");
		Set<Long> schoolIds = BaseUtils.getPropertiesList(students, "schoolId");
		List<School> schools = schoolDao.getByIds(schoolIds,"id","name");
		Map<Long, School> schoolCache = BaseUtils.listToMap(schools, "id");
		return Lists.newArrayList(BaseUtils.listToMap(students, "id"),schoolCache);
	}
	
	@Override
	public LessonStudentDetailReport getStudentUnConsumLessonDetail(String studentKeywords, Long schoolId, PageDto pageDto) {
		Set<Long> studentIds = Sets.newHashSet();
		// Same filter and null-on-no-match rule as the stat report. Without a filter the empty id
		// set is passed straight to the DAO.
		if(StringUtils.isNotBlank(studentKeywords) || schoolId!=null){
	        List<Student> students = studentDao.searchStudentByParams(studentKeywords, schoolId, null, ClueStatus.STUDENT.getStatus(), null);
	        if(CollectionUtils.isNotEmpty(students)){
				studentIds = BaseUtils.getPropertiesList(students, "id");
	        }else{
	        	return null;
	        }
		}
        // The count uses the same status and join-type sets as the page query, so the total
        // matches the pages.
        int count = enrollStudentLessonDao.queryStudentUncomsuDetailCount(studentIds, 
                Sets.newHashSet(StudentLessonStatus.UN_LOCK.getStatus(), StudentLessonStatus.LOCK.getStatus()), 
                Sets.newHashSet(JoinLessonType.NORMAL.getStatus(), JoinLessonType.INSERT.getStatus(), JoinLessonType.MAKE_UP.getStatus()));
		List<LessonStudentStatReportDetail> lessons = enrollStudentLessonDao.queryStudentUncomsuDetail(studentIds, 
				Sets.newHashSet(StudentLessonStatus.UN_LOCK.getStatus(), StudentLessonStatus.LOCK.getStatus()), 
				Sets.newHashSet(JoinLessonType.NORMAL.getStatus(), JoinLessonType.INSERT.getStatus(), JoinLessonType.MAKE_UP.getStatus()), pageDto);
        // The count is stored only when a PageDto is supplied, but pageDto is passed to the detail
        // query either way.
        if(pageDto!=null){
    		pageDto.setCount(count);
        	// curPageCount is the raw number of lessons fetched, taken before rows without a known
        	// student or school are dropped, so it can exceed rows.size().
        	pageDto.setCurPageCount(lessons.size());
        }
		LessonStudentDetailReport result = new LessonStudentDetailReport();
		LessonStudentSummaryDto summary = new LessonStudentSummaryDto();
		List<LessonStudentDetailReportRow> rows = Lists.newArrayList();
		int lessonCount = NumberUtils.INTEGER_ZERO;
		long unconsumPrice = 0;
		// These summary totals cover only the rows of the current page, not the full count.
		if(CollectionUtils.isNotEmpty(lessons)){
			Set<Long> sids = BaseUtils.getPropertiesList(lessons, "studentId");
			List<Map> sCacheList = getAndCacheSchool(sids);
			Map<Long,Student> studentCache = sCacheList.get(0);
			Map<Long,School> schoolCache = sCacheList.get(1);
			LessonStudentDetailReportRow row = null;
			for(LessonStudentStatReportDetail lesson : lessons){
				long studentId = lesson.getStudentId();
				if(studentCache.containsKey(studentId)){
					Student student = studentCache.get(studentId);
					if(schoolCache.containsKey(student.getSchoolId())){
						// Totals grow only for kept rows, so the summary always equals the sum of
						// the rows.
						lessonCount += lesson.getLessonCount();
						unconsumPrice += lesson.getUnconsumPrice();
						School school = schoolCache.get(student.getSchoolId());
						row = new LessonStudentDetailReportRow();
						row.setLessonCount(lesson.getLessonCount());
						row.setSchoolId(school.getId());
						row.setSchoolName(school.getName());
						row.setUnconsumPrice(lesson.getUnconsumPrice());
						// Each row's price is formatted the same way as the summary, from its own
						// unconsumPrice.
						row.setUnconsumPriceStr(String.format("%.2f",BaseUtils.divided(lesson.getUnconsumPrice(), BizConf.ONE_YUAN_TO_FEN, 2)));
						row.setStudentId(student.getId());
						row.setStudentName(student.getName());
						row.setMobile(student.getMobile());
						rows.add(row);
					}
				}
			}
		}
		summary.setLessonCount(lessonCount);
		summary.setUnconsumPrice(unconsumPrice);
		summary.setUnconsumPriceStr(String.format("%.2f",BaseUtils.divided(unconsumPrice, BizConf.ONE_YUAN_TO_FEN, 2)));
		
		result.setRows(rows);
		result.setSummary(summary);
		return result;
	}
}
