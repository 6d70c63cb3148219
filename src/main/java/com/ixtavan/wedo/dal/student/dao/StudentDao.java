/*
 * Declares data access for Student records, the same entity ClueDao manages. It covers lookups by
 * id that may include clue data, paged and searched lists, counts over id sets, batch allocation
 * of students to a user id, browse-type and status updates, and mobile and Wechat-specific
 * lookups.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.Student;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface StudentDao extends CommonDao<Student> {
    /**
     * Both single-record lookups take a primitive long, so null cannot reach them; the batch
     * variants below take a Set<Long>, which collapses repeated ids before the call.
     */
    Student getStudentAndClueById(long id);

    Student getStudentById(long id);

    List<Student> getStudentByIds(Set<Long> ids);

    List<Student> getStudentAndClueByIds(Set<Long> ids);

    Integer getStudentCount();

    List<Student> getAllStudents(PageDto pageDto, String... queryProps);

    List<Student> getStudentListParams(Map<String, Object> params, PageDto pageDto);

    List<Student> getWechatStudentListParams(Map<String, Object> params, PageDto pageDto);

    int getStudentCountByIds(Set<Long> ids);

    void allocationStudentToAdviser(Collection<Long> ids, Long userId);

    void allocationStudentToTmk(Collection<Long> ids, Long userId);

    int getAllotTMKStudentCount(Collection<Long> ids);

    int getAllotAssitStudentCount(Collection<Long> ids);

    int getAllotAdviserStudentCount(Collection<Long> ids);

    void allocationStudentToAssistant(Collection<Long> ids, Long userId);

    /**
     * searchStudentByParams is overloaded: this one pages with a PageDto, while the other takes a
     * primitive long lastId in place of the PageDto.
     */
    List<Student> searchStudentByParams(String param, Long starId, Integer gender, Integer status, PageDto pageDto);

    List<Student> searchEnrolledStudentByParams(String param, Long starId, Integer gender, Long classId, Long courseId, Integer age, PageDto pageDto);

    List<Student> searchStudentByParams(String param, Long starId, Integer gender, Integer status, long lastId);

    List<Student> getStudentByMobiles(String mobile, String... queryProps);

    /**
     * This writes a browse type and a new status in one call, while setStudentBrowseType below
     * writes the browse type alone; both take primitive ints, so neither value can be null.
     */
    void setStudentBrowseTypeAndStatus(Collection<Long> ids, int browseType, int newStatus);

    void setStudentBrowseType(Collection<Long> ids, int browseType);

    List<Student> getfuzzyAllByName(String name);

    int getStudentCountBySchoolId(Long schoolId, Collection<Integer> status);

    /**
     * manageRelation is a boxed Integer here and in getStudentByNameOrMobile, so it can be passed
     * as null.
     */
    List<Student> getStudentByName(String name, Integer manageRelation);

    List<Student> getStudentByNameOrMobile(String param, Collection<Long> inUserId, Integer manageRelation, PageDto pageDto);

    List<Student> getValidStudentAndClue(String param, Collection<Long> inUserId, Collection<Integer> inStatus, PageDto pageDto);

    List<Student> getWechatStudentListByMobile(String mobile);

    List<Student> getWechatStudentByIds(Collection<Long> ids, String... propertys);

    List<Student> getWechatStudentParentListByMobile(String mobile);

    List<Student> getMyStudents(Collection<Long> inUserId, String param);
}
