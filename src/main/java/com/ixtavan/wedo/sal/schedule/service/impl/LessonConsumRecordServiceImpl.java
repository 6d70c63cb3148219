/*
 * Consumes scheduled lessons for a time window. The job counts the lessons to consume, writes a
 * task log row, then repeatedly takes a page of at most 50 lessons and processes it. For each
 * page, the class lessons are set to consumed, and their class course details and enrolled student
 * lessons get consumed status. Each student lesson gets a consumption record, and each teacher
 * lesson gets one with price 0. doConsum runs in a single transaction that rolls back on any
 * exception, so the log row and every page's updates commit or roll back together.
 */
package com.ixtavan.wedo.sal.schedule.service.impl;

import com.ixtavan.component.permission.util.BaseUtils;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.cache.CacheClient;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.po.ClassCourseDetail;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.po.EnrollStudentLesson;
import com.ixtavan.wedo.dal.schedule.dao.ConsumTaskLogDao;
import com.ixtavan.wedo.dal.schedule.dao.LessonConsumRecordDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.ConsumTaskLog;
import com.ixtavan.wedo.dal.schedule.po.LessonConsumRecord;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.sal.schedule.service.LessonConsumRecordService;
import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LessonConsumRecordServiceImpl implements LessonConsumRecordService {

    private static final Logger log = LoggerFactory.getLogger(LessonConsumRecordServiceImpl.class);

    /**
     * The size of each page; the count divided by it also sets the number of rounds.
     */
    private static final int MAX_PAGE_SIZE = 50;
    /**
     * Remark stored on the task log row.
     */
    private static final String CONSUM_REMARK = "课消";

    @Autowired
    private OrgClassLessonDao orgClassLessonDao;
    @Autowired
    private LessonConsumRecordDao lessonConsumRecordDao;
    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;
    @Autowired
    private ConsumTaskLogDao consumTaskLogDao;
    @Autowired
    private CacheClient cacheClient;
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;
    public static final int CONSUM_INTERVAL = 1;

    /**
     * Returns the id of the task log row. The row is written even when the count is zero, in which
     * case no lesson is touched.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long doConsum(String uniqKey, Date startTime, Date endTime) {
        // 统计时间段内需扣课的课程数
        int totalCount = orgClassLessonDao.getTotalConsumLessonsCount(startTime, endTime);

        // 记录开始执行的日志
        Long id = doBefore(uniqKey, totalCount, CONSUM_REMARK, startTime, endTime);

        if (totalCount > 0) {
            PageDto pageDto = new PageDto();
            pageDto.setPageSize(MAX_PAGE_SIZE);
            // The count is taken once before the loop, which runs totalCount/50 + 1 times. Consumed
            // lessons leave the FINISHED lessons that getConsumLessons reads, so each round reads
            // page 1 again: 120 lessons take 3 rounds, and 100 lessons also 3, the last one empty.
            for (int pageNum = 0; pageNum <= (totalCount / MAX_PAGE_SIZE); pageNum++) {
                pageDto.setPageNum(1);
                // 获取需扣课的lesson
                List<OrgClassLesson> lessons = orgClassLessonDao.getConsumLessons(startTime, endTime, pageDto);
                if (CollectionUtils.isNotEmpty(lessons)) {
                    // All three steps take the same lesson ids, so a page of 50 lessons gives one
                    // status update, one batch of student records and one batch of teacher
                    // records.
                    Set<Long> lessonIds = BaseUtils.getPropertiesList(lessons, "id");
                    // 更新排课为已扣课
                    updateFinishedLessonToConsumed(lessonIds);
                    // 学生的消课记录生成
                    studentLessonConsum(lessonIds);
                    // 老师的消课记录生成
                    addTeacherConsumRecord(lessonIds);
                }
            }
        }

        return id;
    }

    /**
     * Sets status to CONSUMED on all given class lessons in one update.
     */
    void updateFinishedLessonToConsumed(Collection<Long> lessonIds) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("id", lessonIds);
        params.put("status", LessonStatus.CONSUMED.getStatus());
        orgClassLessonDao.update(params, "status");
    }

    /**
     * Writes nothing when the lessons have no class course details. Details and enrolled student
     * lessons get their consumed status before any record is saved, within the caller's
     * transaction.
     */
    void studentLessonConsum(Collection<Long> lessonIds) {
        List<ClassCourseDetail> details = classCourseDetailDao.getClassCoruseDetailByLessonIds(lessonIds);
        Map<Long, ClassCourseDetail> cache = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(details)) {
            // Maps details by id so each student lesson can find the lesson id of its detail.
            cache = BaseUtils.listToMap(details, "id");
            Set<Long> classCourseDetailIds = BaseUtils.getPropertiesList(details, "id");

            // 把detail状态改为已扣课
            batchUpdateClassCourseDetailStatus(classCourseDetailIds);

            // 获取档期学生关联
            List<EnrollStudentLesson> lessons = enrollStudentLessonDao.getEnrollStudentLessons(null, classCourseDetailIds);
            if (CollectionUtils.isNotEmpty(lessons)) {
                Set<Long> studentLessonIds = BaseUtils.getPropertiesList(lessons, "id");
                // 把档期学生关联状态改为已扣课
                batchUpdateEnrollStudentLessonStatus(studentLessonIds);

                List<LessonConsumRecord> records = Lists.newArrayList();
                LessonConsumRecord record = null;
                Date now = new Date();
                // 生成消课记录
                for (EnrollStudentLesson lesson : lessons) {
                    Long classCourseDetailId = lesson.getClassCourseDetailId();
                    // 过滤不存在的数据
                    if (cache.containsKey(classCourseDetailId)) {
                        record = new LessonConsumRecord();
                        record.setClassId(lesson.getClassId());
                        // The student record takes the price stored on the enrolled lesson, and
                        // extId points to that enrolled lesson's id.
                        record.setConsumPrice(lesson.getConsumPrice());
                        record.setCourseId(lesson.getCourseId());
                        record.setCreateTime(now);
                        record.setLessonId(cache.get(classCourseDetailId).getLessonId());
                        record.setSubTypeId(lesson.getSubTypeId());
                        record.setUserId(lesson.getStudentId());
                        record.setUserRole(UserRole.STUDENT.getRole());
                        record.setExtId(lesson.getId());
                        records.add(record);
                    } else {
                        log.warn("consum student lesson error, "
                                + "classCourseDetailId:{}, lesson:{}", classCourseDetailId, lesson);
                    }
                }
                if (CollectionUtils.isNotEmpty(records)) {
                    lessonConsumRecordDao.saveAll(records);
                }
            }
        }
    }

    /**
     * Saves a log row holding the window, the count, the remark, the execution time and status 2,
     * and returns the id read back from the saved row.
     */
    Long doBefore(String uniqKey, int count, String remark, Date startTime, Date endTime) {
        Date now = new Date();
        ConsumTaskLog taskLog = new ConsumTaskLog();
        taskLog.setEndTime(endTime);
        taskLog.setExecuteCount(count);
        taskLog.setExecuteTime(now);
        taskLog.setRemark(remark);
        taskLog.setStartTime(startTime);
        taskLog.setUniqKey(uniqKey);
        taskLog.setStatus(2);
        taskLog.setUpdateTime(now);
        consumTaskLogDao.save(taskLog);

        return taskLog.getId();
    }

    void addTeacherConsumRecord(Collection<Long> lessonIds) {
        // One record is built for each teacher lesson row of these lessons.
        List<OrgTeacherLesson> result = orgTeacherLessonDao.queryByLessonIds(lessonIds);
        if (CollectionUtils.isNotEmpty(result)) {
            List<LessonConsumRecord> records = Lists.newArrayList();
            LessonConsumRecord record = null;
            Date now = new Date();
            for (OrgTeacherLesson teacherLesson : result) {
                record = new LessonConsumRecord();
                // Copies the matching properties but the id first. The fields set after this line
                // override anything copied.
                BeanUtils.copyProperties(teacherLesson, record, "id");
                record.setCreateTime(now);
                record.setUserId(teacherLesson.getTeacherId());
                record.setUserRole(UserRole.TEACHER.getRole());
                // extId links the record to the teacher lesson row, and the price is always 0 for
                // teacher records.
                record.setExtId(teacherLesson.getId());
                record.setConsumPrice(0L);
                records.add(record);
            }
            if (CollectionUtils.isNotEmpty(records)) {
                lessonConsumRecordDao.saveAll(records);
            }
            // Logs how many teacher records were built, and does so only when at least one teacher
            // lesson was found.
            log.info("addConsumRecord.teacher consum record:{}", records.size());
        }
    }

    /**
     * 把班级排课状态改为已扣课
     *
     * @param ids
     */
    void batchUpdateClassCourseDetailStatus(Collection<Long> ids) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("id", ids);
        params.put("lessonStatus", LessonStatus.CONSUMED.getStatus());
        classCourseDetailDao.update(params, "lessonStatus");
    }

    /**
     * 把学生排课状态改为已扣课
     *
     * @param ids
     */
    void batchUpdateEnrollStudentLessonStatus(Collection<Long> ids) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("id", ids);
        params.put("status", StudentLessonStatus.CONSUM.getStatus());
        enrollStudentLessonDao.update(params, "status");
    }

}
