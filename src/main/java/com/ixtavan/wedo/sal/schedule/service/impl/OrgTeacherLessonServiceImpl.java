/*
 * Builds teacher teaching-hour reports along two paths. techerLessonStatistic walks every user
 * with the teacher role and groups their lessons by day and course into TeacherLessonDailyReport
 * rows, replacing stored rows for the same day, course and teacher; getTeacherLessonStat then
 * reads those rows back and folds them into one row per teacher plus a grand total.
 * getTeacherLessonDetail works on raw teacher lessons instead: it batch-loads classes, courses,
 * rooms, schools, subjects, sub-types and enrolment counts into id-keyed maps and joins them in
 * memory into one row per lesson. In both paths a lesson counts as valid only when the teacher
 * left as many comments on it as students are enrolled. Daily reports keep durations in seconds,
 * while the detail report keeps milliseconds, so each path has its own hour converter.
 */
package com.ixtavan.wedo.sal.schedule.service.impl;

import com.ixtavan.component.permission.service.UserRoleService;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.PhaseType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.office.dao.TeacherStudentCommentDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.TeacherLessonDailyReportDao;
import com.ixtavan.wedo.dal.schedule.dto.LessonCourseTypeSubItemDto;
import com.ixtavan.wedo.dal.schedule.dto.LessonTeacherReportStatResult;
import com.ixtavan.wedo.dal.schedule.dto.LessonTeacherReportStatRow;
import com.ixtavan.wedo.dal.schedule.dto.LessonTeacherSummaryDto;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.schedule.po.TeacherLessonDailyReport;
import com.ixtavan.wedo.dal.system.dao.RoomDetailDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.RoomDetail;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonTeacherDetailReportRow;
import com.ixtavan.wedo.sal.schedule.dto.response.LessonTeacherReportDetailResult;
import com.ixtavan.wedo.sal.schedule.service.OrgTeacherLessonService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrgTeacherLessonServiceImpl implements OrgTeacherLessonService {

	@Autowired
	private OrgTeacherLessonDao orgTeacherLessonDao;
	@Autowired
	private CourseSubTypeDao courseSubTypeDao;
	@Autowired
	private ClassDao classDao;
	@Autowired
	private CourseDao courseDao;
	@Autowired
	private OrgClassLessonDao orgClassLessonDao;
	@Autowired
	private SchoolDao schoolDao;
	@Autowired
	private RoomDetailDao roomDetailDao;
	@Autowired
	private SubjectDao subjectDao;
	@Autowired
	private ClassCourseDetailDao classCourseDetailDao;
	@Autowired
	private EnrollStudentLessonDao enrollStudentLessonDao;
	@Autowired
	private UserRoleService userRoleService;

	@Autowired
	private UserDao userDao;
	@Autowired
	private TeacherStudentCommentDao teacherStudentCommentDao;
	/**
	 * Holds the per-day, per-course aggregates that techerLessonStatistic rewrites and
	 * getTeacherLessonStat reads back.
	 */
	@Autowired
	private TeacherLessonDailyReportDao teacherLessonDailyReportDao;

	/**
	 * Both bounds are optional; a null bound reaches the DAO as null. Returns null rather than an
	 * empty result when no daily report matches.
	 */
	@Override
	public LessonTeacherReportStatResult getTeacherLessonStat(String teacherName, Date startTime, Date endTime) {
		String start = null;
		if (startTime != null) {
			// Only the date part is kept, so any time of day carried by startTime is dropped.
			start = BaseUtils.getFormatTime(startTime, "yyyy-MM-dd");
		}
		String end = null;
		if (endTime != null) {
			// Appending the day's last second makes the end day inclusive: whatever time endTime
			// carries, reports from that whole day still fall inside the range.
			end = BaseUtils.getFormatTime(endTime, "yyyy-MM-dd") + " 23:59:59";
		}
		List<TeacherLessonDailyReport> result = teacherLessonDailyReportDao.getTeacherLessonReport(teacherName, start,
				end);
		LessonTeacherReportStatResult ret = null;
		if (CollectionUtils.isNotEmpty(result)) {
			ret = extractLessonResult(result);
		}
		return ret;
	}

	/**
	 * Groups daily reports by teacherId and sums each group into one row, while the summary totals
	 * run across all teachers. Because grouping uses a HashMap, rows follow no particular teacher
	 * order. The summary duration adds only valid seconds, but its lessonCount adds each report's
	 * lessonCount, which techerLessonStatistic raises for valid and invalid lessons alike.
	 */
	LessonTeacherReportStatResult extractLessonResult(List<TeacherLessonDailyReport> result) {
		LessonTeacherReportStatResult ret = null;
		Map<Long, List<TeacherLessonDailyReport>> cache = Maps.newHashMap();
		List<LessonTeacherReportStatRow> retResult = Lists.newArrayList();
		for (TeacherLessonDailyReport item : result) {
			Long teacherId = item.getTeacherId();
			if (cache.containsKey(teacherId)) {
				cache.get(teacherId).add(item);
			} else {
				cache.put(teacherId, Lists.newArrayList(item));
			}
		}
		if (!cache.isEmpty()) {
			ret = new LessonTeacherReportStatResult();
			LessonTeacherReportStatRow row = null;
			long duration = NumberUtils.LONG_ZERO;
			int lessonCount = NumberUtils.INTEGER_ZERO;
			for (Long teacherId : cache.keySet()) {
				row = new LessonTeacherReportStatRow();
				List<TeacherLessonDailyReport> subList = cache.get(teacherId);
				int index = NumberUtils.INTEGER_ZERO;
				// The content text lists every report of the teacher, one valid-hours entry per
				// day and course.
				String content = generateLessonContent(subList);
				for (TeacherLessonDailyReport item : subList) {
					if (index == NumberUtils.INTEGER_ZERO) {
						row.setContent(content);
						row.setTeacherId(item.getTeacherId());
						row.setTeacherName(item.getTeacherName());
					}
					// Valid and invalid counts and durations are kept apart on the row; reports
					// with validHour 3600 and 1800 give a row duration of 5400 seconds.
					row.increaseLessonCount(item.getLessonCount());
					row.increaseInvalidLessonCount(item.getInvalidLessonCount());
					row.increaseLessonDuration(item.getValidHour());
					row.increaseInvalidDuration(item.getInvalidHour());
					duration += item.getValidHour();
					lessonCount += item.getLessonCount();
				}
				retResult.add(row);
			}
			ret.setRows(retResult);
			LessonTeacherSummaryDto summary = new LessonTeacherSummaryDto();
			summary.setLessonCount(lessonCount);
			summary.setLessonDuration(duration);
			summary.setLessonDurationStr(secondsConvertToHour(duration));
			ret.setSummary(summary);
		}
		return ret;
	}

	/**
	 * Same grouping and summing as extractLessonResult, but over course-type sub-items that carry
	 * a single duration with no valid/invalid split.
	 */
	LessonTeacherReportStatResult extractResult(List<LessonCourseTypeSubItemDto> result) {
		LessonTeacherReportStatResult ret = null;
		Map<Long, List<LessonCourseTypeSubItemDto>> cache = Maps.newHashMap();
		List<LessonTeacherReportStatRow> retResult = Lists.newArrayList();
		for (LessonCourseTypeSubItemDto item : result) {
			Long teacherId = item.getTeacherId();
			if (cache.containsKey(teacherId)) {
				cache.get(teacherId).add(item);
			} else {
				cache.put(teacherId, Lists.newArrayList(item));
			}
		}
		if (!cache.isEmpty()) {
			ret = new LessonTeacherReportStatResult();
			LessonTeacherReportStatRow row = null;
			long duration = NumberUtils.LONG_ZERO;
			int lessonCount = NumberUtils.INTEGER_ZERO;
			for (Long teacherId : cache.keySet()) {
				row = new LessonTeacherReportStatRow();
				List<LessonCourseTypeSubItemDto> subList = cache.get(teacherId);
				int index = NumberUtils.INTEGER_ZERO;
				String content = generateContent(subList);
				for (LessonCourseTypeSubItemDto item : subList) {
					if (index == NumberUtils.INTEGER_ZERO) {
						row.setContent(content);
						row.setTeacherId(item.getTeacherId());
						row.setTeacherName(item.getTeacherName());
					}
					row.increaseLessonCount(item.getLessonCount());
					row.increaseLessonDuration(item.getLessonDuration());
					duration += item.getLessonDuration();
					lessonCount += item.getLessonCount();
				}
				retResult.add(row);
			}
			ret.setRows(retResult);
			LessonTeacherSummaryDto summary = new LessonTeacherSummaryDto();
			summary.setLessonCount(lessonCount);
			summary.setLessonDuration(duration);
			summary.setLessonDurationStr(secondsConvertToHour(duration));
			ret.setSummary(summary);
		}
		return ret;
	}

	/**
	 * Appends one entry per item, made of a space, the level label, a colon and the hours, so the
	 * text starts with a space and is empty for an empty list.
	 */
	private String generateContent(List<LessonCourseTypeSubItemDto> subList) {
		StringBuffer sb = new StringBuffer();
		String content = "";
		for (LessonCourseTypeSubItemDto dto : subList) {
			String durationStr = secondsConvertToHour(dto.getLessonDuration());
			sb.append(" ").append(dto.getCourseLevelStr()).append(": ").append(durationStr);
		}
		content = sb.toString();
		return content;
	}

	/**
	 * Same format as generateContent, but built from each daily report's valid seconds only;
	 * invalid time never appears in the text.
	 */
	private String generateLessonContent(List<TeacherLessonDailyReport> subList) {
		StringBuffer sb = new StringBuffer();
		String content = "";
		for (TeacherLessonDailyReport dto : subList) {
			String durationStr = secondsConvertToHour(dto.getValidHour());
			sb.append(" ").append(dto.getCourseLevelStr()).append(": ").append(durationStr);
		}
		content = sb.toString();
		return content;
	}

	/**
	 * Expects seconds: passes divisor 3600 and scale 2 to BaseUtils.divided and prints the result
	 * with two decimals and an h suffix. Used for daily-report values.
	 */
	private String secondsConvertToHour(Long duration) {
		return String.format("%.2fh", BaseUtils.divided(duration, 3600, 2));
	}

	/**
	 * Expects milliseconds, so the divisor is 3600 * 1000 = 3,600,000, which still fits in an int.
	 * Used for the detail report, whose durations are raw Date.getTime differences.
	 */
	private String millssConvertToHour(Long duration) {
		return String.format("%.2fh", BaseUtils.divided(duration, 3600 * 1000, 2));
	}

	/**
	 * Returns an empty map without querying when the id collection is empty or null; only id and
	 * name are loaded.
	 */
	Map<Long, CourseSubType> getAndCacheSubType(Collection<Long> subTypeIds) {
		Map<Long, CourseSubType> cache = Maps.newHashMap();
		if (CollectionUtils.isNotEmpty(subTypeIds)) {
			List<CourseSubType> subTypes = courseSubTypeDao.getByIds(subTypeIds, new String[] { "id", "name" });
			cache = BaseUtils.listToMap(subTypes, "id");
		}
		return cache;
	}

	/**
	 * Returns null when the page holds no teacher lessons; otherwise wrapResult joins every lesson
	 * of the page with its related records.
	 */
	@Override
	public LessonTeacherReportDetailResult getTeacherLessonDetail(String teacherName, Date startTime, Date endTime,
																  PageDto pageDto) {
		List<OrgTeacherLesson> lessons = orgTeacherLessonDao.getTeacherLessonDetail(teacherName, startTime, endTime,
				pageDto);
		LessonTeacherReportDetailResult ret = null;
		if (CollectionUtils.isNotEmpty(lessons)) {
			ret = wrapResult(lessons);
		}
		return ret;
	}

	/**
	 * Loads each kind of related entity once for the whole page and joins them in memory. A
	 * teacher lesson whose lessonId has no class lesson is left out of both rows and totals. The
	 * summary duration is in milliseconds and comes from the class lesson's times, not the teacher
	 * lesson's.
	 */
	LessonTeacherReportDetailResult wrapResult(List<OrgTeacherLesson> lessons) {
		Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "lessonId");
		List<OrgClassLesson> classLessons = orgClassLessonDao.getByIds(lessonIds);
		Map<Long, OrgClassLesson> lessonCache = BaseUtils.listToMap(classLessons, "id");
		LessonTeacherReportDetailResult ret = new LessonTeacherReportDetailResult();
		Set<Long> classIds = BaseUtils.getPropertiesList(lessons, "classId");
		Set<Long> courseIds = BaseUtils.getPropertiesList(lessons, "courseId");
		Map<Long, com.ixtavan.wedo.dal.edu.po.Class> classCache = getAndCacheClass(classIds);
		Map<Long, Course> courseCache = getAndCacheCourse(courseIds);
		List<Map> sCacheList = getAndCacheSchoolAndRoom(classLessons);
		// The helper returns rooms at index 0 and schools at index 1; because the list holds raw
		// Map types, swapping these indexes would still compile.
		Map<Long, School> schoolCache = sCacheList.get(1);
		Map<Long, RoomDetail> roomCache = sCacheList.get(0);
		List<Map> tCacheList = getAndCacheSubjectAndSubType(classLessons);
		// Index 0 holds subjects and index 1 holds sub-types, matching the order built in
		// getAndCacheSubjectAndSubType.
		Map<Long, CourseSubType> subTypeCache = tCacheList.get(1);
		Map<Long, Subject> subjectCache = tCacheList.get(0);
		Map<Long, Integer> studentCache = getAndCacheLessonStudent(lessonIds);
		List<LessonTeacherDetailReportRow> rows = Lists.newArrayList();
		long duration = NumberUtils.LONG_ZERO;
		int lessonCount = NumberUtils.INTEGER_ZERO;
		LessonTeacherDetailReportRow row = null;
		for (OrgTeacherLesson lesson : lessons) {
			if (lessonCache.containsKey(lesson.getLessonId())) {
				// Validity is looked up per row with a one-element set, so each kept lesson runs
				// its own student, comment and detail queries.
				Map<Long, Boolean> isValidCache = getLessonCommentInfo(lesson.getTeacherId(),
						Sets.newHashSet(lesson.getLessonId()));
				row = new LessonTeacherDetailReportRow();
				OrgClassLesson classLesson = lessonCache.get(lesson.getLessonId());
				// Millisecond difference: a lesson from 09:00 to 10:30 adds 5,400,000.
				duration += (classLesson.getEndTime().getTime() - classLesson.getStartTime().getTime());
				lessonCount++;
				if (studentCache.containsKey(lesson.getLessonId())) {
					row.setStudentCount(studentCache.get(lesson.getLessonId()));
				} else {
					// A lesson with no enrolment count is shown as having one student.
					row.setStudentCount(NumberUtils.INTEGER_ONE);
				}
				RoomDetail room = roomCache.get(classLesson.getRoomId());
				if (room != null) {
					row.setRoomId(room.getId());
					row.setRoomName(room.getName());
					School school = schoolCache.get(room.getSchoolId());
					if (school != null) {
						row.setSchoolId(school.getId());
						row.setSchoolName(school.getName());
					}
				}
				// startTime and endTime are excluded here because the row stores them as epoch
				// milliseconds, which are set just below.
				BeanUtils.copyProperties(lesson, row, new String[] { "startTime", "endTime" });
				row.setStartTime(lesson.getStartTime().getTime());
				row.setEndTime(lesson.getEndTime().getTime());
				row.setTime(BaseUtils.getFormatTime(lesson.getStartTime(), "yyyy-MM-dd"));
				// Produces an interval such as 09:00~10:30.
				row.setInterval(BaseUtils.getFormatTime(lesson.getStartTime(), "HH:mm") + "~"
						+ BaseUtils.getFormatTime(lesson.getEndTime(), "HH:mm"));
				Long classId = lesson.getClassId();
				Long subTypeId = lesson.getSubTypeId();
				Long courseId = lesson.getCourseId();
				com.ixtavan.wedo.dal.edu.po.Class clazz = classCache.get(classId);
				Course course = courseCache.get(courseId);
				CourseSubType subType = subTypeCache.get(subTypeId);
				Subject subject = subjectCache.get(classLesson.getSubjectId());
				if (clazz != null) {
					row.setClassName(clazz.getName());
					row.setCode(clazz.getCode());
				}
				if (course != null) {
					row.setCourseLevel(course.getCourseLevel());
					row.setCourseLevelStr(PhaseType.get(course.getCourseLevel()).getLabel());
					row.setCourseType(course.getCourseType());
					row.setCourseTypeStr(CourseType.get(course.getCourseType()).getLabel());
					row.setCourseName(course.getName());
				}
				// The sub-type's subject is set first; when the class lesson's own subject is
				// found below, it overwrites this one, so the class lesson wins.
				if (subType != null) {
					row.setSubTypeName(subType.getName());
					Long subjectId = subType.getSubjectId();
					if (subjectCache.get(subjectId) != null) {
						row.setSubjectId(subjectId);
						row.setSubjectName(subjectCache.get(subjectId).getName());
					}
				}
				if (subject != null) {
					row.setSubjectId(subject.getId());
					row.setSubjectName(subject.getName());
				}
				row.setLessonDurationStr(
						millssConvertToHour(classLesson.getEndTime().getTime() - classLesson.getStartTime().getTime()));
				// isInvalid is the inverse of the comment check: a lesson whose comments match its
				// students gets BizConf.FALSE, and anything else, including a lesson missing from
				// the map, gets BizConf.TRUE.
				if (isValidCache.get(lesson.getLessonId()) != null) {
					row.setIsInvalid(isValidCache.get(lesson.getLessonId()) ? BizConf.FALSE : BizConf.TRUE);
				} else {
					row.setIsInvalid(BizConf.TRUE);
				}
				rows.add(row);
			}
		}
		ret.setRows(rows);
		LessonTeacherSummaryDto summary = new LessonTeacherSummaryDto();
		summary.setLessonCount(lessonCount);
		summary.setLessonDuration(duration);
		summary.setLessonDurationStr(millssConvertToHour(duration));
		ret.setSummary(summary);
		return ret;
	}

	/**
	 * Maps lessonId to enrolled student count. Counts come back keyed by class-course-detail id,
	 * so each detail translates its own id to its lesson. Details with a null or non-positive
	 * lessonId or no count are skipped, and when two details share a lesson the later one wins.
	 */
	Map<Long, Integer> getAndCacheLessonStudent(Collection<Long> lessonIds) {
		List<ClassCourseDetail> details = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
		Map<Long, Integer> studentCache = Maps.newHashMap();
		if (CollectionUtils.isNotEmpty(details)) {
			Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(details, "id");
			Map<Long, Integer> cache = enrollStudentLessonDao.getEnrollStudentCount(classCourseDetailIds);
			for (ClassCourseDetail detail : details) {
				long id = detail.getId();
				Long lessonId = detail.getLessonId();
				if (lessonId != null && lessonId > NumberUtils.LONG_ZERO && cache.containsKey(id)) {
					studentCache.put(lessonId, cache.get(id));
				}
			}
		}
		return studentCache;
	}

	/**
	 * Loads only id, name and code, the class fields the detail rows read.
	 */
	Map<Long, com.ixtavan.wedo.dal.edu.po.Class> getAndCacheClass(Collection<Long> classIds) {
		List<com.ixtavan.wedo.dal.edu.po.Class> classes = classDao.getByIds(classIds,
				new String[] { "id", "name", "code" });
		return BaseUtils.listToMap(classes, "id");
	}

	/**
	 * Loads only the fields needed for course name and the level and type labels.
	 */
	Map<Long, Course> getAndCacheCourse(Collection<Long> courseIds) {
		List<Course> courses = courseDao.getByIds(courseIds, new String[] { "id", "name", "courseLevel", "courseType" });
		return BaseUtils.listToMap(courses, "id");
	}

	/**
	 * Returns a raw two-element list with subjects keyed by id at index 0 and sub-types keyed by
	 * id at index 1. subjectId is loaded on sub-types so a row can reach a subject through its
	 * sub-type.
	 */
	List<Map> getAndCacheSubjectAndSubType(List<OrgClassLesson> lessons) {
		Set<Long> subjectIds = BaseUtils.getPropertiesList(lessons, "subjectId");
		Set<Long> subTypeIds = BaseUtils.getPropertiesList(lessons, "subTypeId");
		List<Subject> subjects = subjectDao.getByIds(subjectIds, new String[] { "id", "name" });
		List<CourseSubType> subTypes = courseSubTypeDao.getByIds(subTypeIds,
				new String[] { "id", "name", "subjectId" });
		Map<Long, CourseSubType> subTypeCache = BaseUtils.listToMap(subTypes, "id");
		return Lists.newArrayList(BaseUtils.listToMap(subjects, "id"), subTypeCache);
	}

	/**
	 * Class lessons hold only roomId, so schools are resolved in two steps: rooms first, then
	 * schools from the rooms' schoolId. Returns rooms at index 0 and schools at index 1.
	 */
	List<Map> getAndCacheSchoolAndRoom(List<OrgClassLesson> lessons) {
		Set<Long> roomIds = BaseUtils.getPropertiesList(lessons, "roomId");
		List<RoomDetail> roomDetails = roomDetailDao.getByIds(roomIds, new String[] { "id", "name", "schoolId" });
		Set<Long> schoolIds = BaseUtils.getPropertiesList(roomDetails, "schoolId");
		List<School> schools = schoolDao.getByIds(schoolIds, new String[] { "id", "name" });
		Map<Long, School> schoolCache = BaseUtils.listToMap(schools, "id");
		return Lists.newArrayList(BaseUtils.listToMap(roomDetails, "id"), schoolCache);
	}

	/**
	 * Rebuilds daily reports for every teacher over the range inside one transaction that rolls
	 * back on any Exception. A failure for one teacher therefore also undoes the deletes and saves
	 * already done for earlier teachers. Teachers with no lessons in the range are left untouched.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void techerLessonStatistic(Date startTime, Date endTime) {
		List<User> teachers = getAllTeachers();
		if (CollectionUtils.isNotEmpty(teachers)) {
			for (User teacher : teachers) {
				List<OrgTeacherLesson> lessons = orgTeacherLessonDao.getTeacherLessonReport(teacher.getId(), startTime,
						endTime, null);
				if (CollectionUtils.isNotEmpty(lessons)) {
					wrapResult(teacher, lessons);
				}
			}
		}
	}

	/**
	 * Aggregates one teacher's lessons into one report per end date and courseId, then replaces
	 * the stored row for each such pair. A day and course pair with no lesson in this run keeps
	 * whatever row it already had.
	 */
	void wrapResult(User teacher, List<OrgTeacherLesson> lessons) {
		Set<Long> courseIds = BaseUtils.getPropertiesList(lessons, "courseId");
		Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "lessonId");
		Map<Long, Course> cache = getAndCacheCourse(courseIds);
		Map<Long, Boolean> lessonCache = getLessonCommentInfo(teacher.getId(), lessonIds);
		Map<String, Map<Long, TeacherLessonDailyReport>> result = Maps.newHashMap();
		for (OrgTeacherLesson lesson : lessons) {
			// Lessons are bucketed by the date of their end time, so a lesson crossing midnight
			// counts for the later day.
			String time = BaseUtils.getFormatTime(lesson.getEndTime(), "yyyy-MM-dd");
			// Converted to seconds: 09:00 to 10:00 gives 3,600,000 ms / 1000 = 3600.
			long duration = (lesson.getEndTime().getTime() - lesson.getStartTime().getTime()) / 1000;
			long lessonId = lesson.getLessonId();
			long courseId = lesson.getCourseId();
			Course course = cache.get(courseId);
			Map<Long, TeacherLessonDailyReport> subCache = result.get(time);
			if (subCache == null) {
				subCache = Maps.newHashMap();
				result.put(time, subCache);
			}
			Boolean isValid = lessonCache.get(lessonId);
			// A lesson missing from the validity map is treated the same as one marked false.
			if (isValid != null && isValid) {
				// Both branches raise lessonCount, so it holds valid plus invalid lessons. A valid
				// 3600 s lesson and an invalid 5400 s lesson on the same day and course give
				// lessonCount 2, validLessonCount 1, validHour 3600, invalidLessonCount 1 and
				// invalidHour 5400.
				if (subCache.containsKey(courseId)) {
					TeacherLessonDailyReport report = subCache.get(courseId);
					report.increaseLessonCount(NumberUtils.INTEGER_ONE);
					report.increaseValidLessonCount(NumberUtils.INTEGER_ONE);
					report.increaseVlidHour(duration);
				} else {
					TeacherLessonDailyReport report = new TeacherLessonDailyReport();
					report.setLessonCount(NumberUtils.INTEGER_ONE);
					report.setCourseId(courseId);
					if (course != null) {
						report.setCourseName(course.getName());
						report.setCourseLevel(course.getCourseLevel());
						report.setCourseLevelStr(PhaseType.get(course.getCourseLevel()).getLabel());
					}
					report.setTeacherId(teacher.getId());
					report.setTeacherName(teacher.getName());
					report.setTime(time);
					report.setValidHour(duration);
					report.setValidLessonCount(NumberUtils.INTEGER_ONE);
					subCache.put(courseId, report);
				}
			} else {
				if (subCache.containsKey(courseId)) {
					TeacherLessonDailyReport report = subCache.get(courseId);
					report.increaseLessonCount(NumberUtils.INTEGER_ONE);
					report.increaseInvalidLessonCount(NumberUtils.INTEGER_ONE);
					report.increaseInvalidHour(duration);
				} else {
					TeacherLessonDailyReport report = new TeacherLessonDailyReport();
					report.setLessonCount(NumberUtils.INTEGER_ONE);
					report.setCourseId(courseId);
					if (course != null) {
						report.setCourseName(course.getName());
						report.setCourseLevel(course.getCourseLevel());
						report.setCourseLevelStr(PhaseType.get(course.getCourseLevel()).getLabel());
					}
					report.setTeacherId(teacher.getId());
					report.setTeacherName(teacher.getName());
					report.setTime(time);
					report.setInvalidHour(duration);
					report.setInvalidLessonCount(NumberUtils.INTEGER_ONE);
					subCache.put(courseId, report);
				}
			}
			result.put(time, subCache);
		}
		if (!result.isEmpty()) {
			List<TeacherLessonDailyReport> saveList = Lists.newArrayList();
			for (String time : result.keySet()) {
				Map<Long, TeacherLessonDailyReport> subCache = result.get(time);
				// The loop variable takes the courseId keys of the inner map.
				for (long subTypeId : subCache.keySet()) {
					TeacherLessonDailyReport report = subCache.get(subTypeId);
					if (report != null) {
						Map<String, Object> params = Maps.newHashMap();
						params.put("time", report.getTime());
						params.put("courseId", report.getCourseId());
						params.put("teacherId", report.getTeacherId());
						// Deleting by time, courseId and teacherId first means a rerun over an
						// overlapping range replaces these rows instead of adding duplicates. The
						// deletes and the single saveAll share the caller's transaction.
						teacherLessonDailyReportDao.delByCondition(params);
						saveList.add(report);
					}
				}
			}
			if (CollectionUtils.isNotEmpty(saveList)) {
				teacherLessonDailyReportDao.saveAll(saveList);
			}
		}
	}

	/**
	 * Marks a lesson true only when it has a class-course detail and the enrolled count for that
	 * detail equals the number of comments this teacher left on the lesson. For example, 12
	 * students with 12 comments give true, and 12 with 11 give false. A lesson absent from either
	 * count map is false, and every requested id gets an entry.
	 */
	Map<Long, Boolean> getLessonCommentInfo(long teacherId, Collection<Long> lessonIds) {
		Map<Long, Integer> studentCache = getLessonStudentCount(lessonIds);
		Map<Long, Integer> commentCache = getLessonCommentCount(teacherId, lessonIds);
		Map<Long, ClassCourseDetail> detailCache = getAndCacheClassCourseDetail(lessonIds);
		Map<Long, Boolean> cache = Maps.newHashMap();
		for (long lessonId : lessonIds) {
			ClassCourseDetail detail = detailCache.get(lessonId);
			if (detail != null) {
				// Student counts are keyed by detail id and comment counts by lessonId, hence the
				// two different keys.
				Integer studentCount = studentCache.get(detail.getId());
				Integer commentCount = commentCache.get(lessonId);
				// intValue forces a numeric comparison; == between two Integer objects would
				// compare references.
				if (studentCount != null && commentCount != null && studentCount.intValue() == commentCount) {

					cache.put(lessonId, true);
				} else {
					cache.put(lessonId, false);
				}
			} else {
				cache.put(lessonId, false);
			}
		}
		return cache;
	}

	/**
	 * Returns counts keyed by class-course-detail id, not by lessonId, and an empty map when no
	 * detail exists.
	 */
	Map<Long, Integer> getLessonStudentCount(Collection<Long> lessonIds) {
		List<ClassCourseDetail> details = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
		Map<Long, Integer> cache = Maps.newHashMap();
		if (CollectionUtils.isNotEmpty(details)) {
			Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(details, "id");
			cache = enrollStudentLessonDao.getEnrollStudentCount(classCourseDetailIds);
		}
		return cache;
	}

	/**
	 * Counts come back keyed by lessonId, which is how getLessonCommentInfo reads them.
	 */
	Map<Long, Integer> getLessonCommentCount(long teacherId, Collection<Long> lessonIds) {
		return teacherStudentCommentDao.getLessonCommentCount(teacherId, lessonIds);
	}

	/**
	 * Keys details by lessonId; this runs the same detail query as getLessonStudentCount.
	 */
	Map<Long, ClassCourseDetail> getAndCacheClassCourseDetail(Collection<Long> lessonIds) {
		Map<Long, ClassCourseDetail> cache = Maps.newHashMap();
		List<ClassCourseDetail> details = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
		if (CollectionUtils.isNotEmpty(details)) {
			cache = BaseUtils.listToMap(details, "lessonId");
		}
		return cache;
	}

	/**
	 * Collects users whose role ext matches the teacher role name, loading only id and name, and
	 * returns an empty list when none match.
	 */
	List<User> getAllTeachers() {
		Set<Long> userIds = userRoleService.getUsersByExt(RoleType.TEACHER.getName());
		List<User> users = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(userIds)) {
			users = userDao.getByIds(userIds, new String[] { "id", "name" });
		}
		return users;
	}

}
