/*
 * Turns one stored enrolment record into a search row by joining data the caller has already
 * loaded into maps: students by student id, course lines by record id, users by user id and
 * schools by school id. Prices are divided by BizConf.ONE_YUAN_TO_FEN to two decimals. A student,
 * school, user or course list that is missing from its map leaves the matching fields unset
 * instead of failing. The caller can therefore batch-load the related rows once and call
 * convertToDto for each record.
 */
package com.ixtavan.wedo.sal.finance.dto;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.PayType;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollRecord;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.po.User;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One row of the enrolment searches: the record, its student with the student's school and staff, and its
 * courses. Amounts are in yuan.
 */
@Data
public class EnrollRecordListDto {
    private Long id;
    private Long createTime;
    private Long enrollTime;
    private Long studentId;
    private String studentName;
    private String mobile;
    private String studySchool;
    private Long schoolId;
    private String schoolName;
    private String tmk;
    private String adviser;
    private String assistant;
    private String channelTypeStr;
    private String sourceDetail;
    private String agent;
    private int payType;
    private String payTypeStr;
    private int status;
    private Double originPrice;
    private Double realPrice;
    /** The course names, joined with "、". */
    private String content;
    /**
     * Starts as an empty list so that convertToDto can append without a null check; a record
     * without course lines keeps it empty.
     */
    private List<EnrollCourseListDto> courses = Lists.newArrayList();

    public static EnrollRecordListDto convertToDto(Map<Long, Student> studentCache, Map<Long, List<EnrollCourse>> courseCache,
            Map<Long, User> userCache, Map<Long, School> schoolCache, EnrollRecord record) {
        EnrollRecordListDto target = new EnrollRecordListDto();
        target.setId(record.getId());
        // createTime is read without a null check, so every record must have one; enrollTime below
        // may be absent and then stays null.
        target.setCreateTime(record.getCreateTime().getTime());
        if (record.getEnrollTime() != null) {
            target.setEnrollTime(record.getEnrollTime().getTime());
        }
        target.setStudentId(record.getStudentId());
        target.setPayType(record.getPayType());
        // The channel type below is null-checked, but this lookup result is used directly, so the
        // stored pay type must map to a PayType.
        target.setPayTypeStr(PayType.get(record.getPayType()).getLabel());
        target.setStatus(record.getStatus());
        // Divides the stored amount by ONE_YUAN_TO_FEN and keeps two decimals; for example, at 100
        // fen per yuan, 12345 becomes 123.45.
        target.setOriginPrice(BaseUtils.divided(record.getOriginPrice(), BizConf.ONE_YUAN_TO_FEN, 2));
        target.setRealPrice(BaseUtils.divided(record.getRealPrice(), BizConf.ONE_YUAN_TO_FEN, 2));
        // When the student is not in the cache, name, mobile, school, channel and the three staff
        // names all stay null.
        Student student = studentCache.get(record.getStudentId());
        if (student != null) {
            target.setStudentName(student.getName());
            target.setMobile(student.getMobile());
            target.setStudySchool(student.getStudySchool());
            target.setSourceDetail(student.getSourceDetail());
            target.setAgent(student.getAgent());
            ChannelType channelType = ChannelType.get(student.getChannelType());
            // An unknown channel type gives an empty label rather than null.
            target.setChannelTypeStr(channelType == null ? "" : channelType.getLabel());
            target.setSchoolId(student.getSchoolId());
            // A school missing from the cache leaves schoolName null while schoolId is still set
            // from the student.
            if (schoolCache.containsKey(student.getSchoolId())) {
                target.setSchoolName(schoolCache.get(student.getSchoolId()).getName());
            }
            target.setTmk(userName(userCache, student.getTmkId()));
            target.setAdviser(userName(userCache, student.getAdviserId()));
            target.setAssistant(userName(userCache, student.getAssistantId()));
        }
        List<String> names = Lists.newArrayList();
        if (courseCache.containsKey(record.getId())) {
            // Each course line becomes one list entry and adds its name to content, in the same
            // order as the cached list.
            for (EnrollCourse course : courseCache.get(record.getId())) {
                target.getCourses().add(EnrollCourseListDto.convertToDto(course));
                names.add(course.getCourseName());
            }
        }
        target.setContent(BaseUtils.listToStr(names, "、"));
        return target;
    }

    /**
     * Returns the user's name, or null when the id is not a key of the cache; used for the
     * student's tmk, adviser and assistant.
     */
    static String userName(Map<Long, User> userCache, Long userId) {
        return userCache.containsKey(userId) ? userCache.get(userId).getName() : null;
    }
}
