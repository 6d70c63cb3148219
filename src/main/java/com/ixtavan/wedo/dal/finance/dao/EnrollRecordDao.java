/*
 * Declares queries on EnrollRecord enrollment rows beyond the generic CommonDao operations. The
 * paged searches narrow by a collection of ids or school ids, a balance count type, a type, and a
 * start and end time; one overload takes none of the id collections. The per-student methods
 * return records, a long price figure, locked class ids and LockCourseListDto rows.
 */
package com.ixtavan.wedo.dal.finance.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.finance.dto.LockCourseListDto;
import com.ixtavan.wedo.dal.finance.po.EnrollRecord;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface EnrollRecordDao extends CommonDao <EnrollRecord> {

   

    List<EnrollRecord> searchEnrollRecord(Collection<Long> schooIds, Collection<Long> studentName, Integer finalBalance, Integer type, Date startTime, Date endTime, PageDto pageDto);

    
    List<EnrollRecord> searchEnrollRecordByIds(Collection<Long> ids, Integer balanceCountType, Integer type, Date startTime, Date endTime, PageDto pageDto);

    List<EnrollRecord> searchEnrollRecordBySids(Collection<Long> schoolIds, Integer balanceCountType, Integer type, Date startTime, Date endTime, PageDto pageDto);


    List<EnrollRecord> searchEnrollRecord(Integer balanceCountType, Integer type, Date startTime, Date endTime, PageDto pageDto);

    /**
     * 加载满足条件的报名信息
     * @param studentId
     * @return
     */
    List<EnrollRecord> searchEnrollRecordByStudentIds(Collection<Long> studentId);

    /**
     * 统计上课补录的条数
     * @param schooIds
     * @return
     */
    int getEnrollRecordCount(Collection<Long> schooIds);

    /**
     * 统计一个学员的财务数量
     * @param studentId
     * @return
     */
    long searchPriceOfStudent(Long studentId);

    /**
     * 根据课程及获取报名信息
     * @param courseIds
     * @return
     */
    List<EnrollRecord> getEnrollRecordByCourseIds(String courseIds);

    /**
     * 获取学生的认领记录Ids
     * @param studentId
     * @return
     */
    Collection<Long> getStudentLockedClassIds(Long studentId);

    /**
     * The only method returning DTOs rather than EnrollRecord entities; its status filter is
     * passed as a Long.
     */
    List<LockCourseListDto> getStudentLockedEnrollCourse(Long studentId, Long status);
    
}
