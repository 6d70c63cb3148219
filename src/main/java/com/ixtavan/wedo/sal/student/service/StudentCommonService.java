/*
 * Declares the shared clue and student operations. It covers filtered, paged list queries, some
 * for WeChat and one taking a raw parameter map, and repeat checks and merging of clues. It also
 * covers pre-save handling, phone lookups, WeChat binding and unbinding by openId and unionId for
 * students and their parents, and delaying a clue's follow time together with its audit detail.
 */
package com.ixtavan.wedo.sal.student.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.sal.student.dto.CallMobileRespDto;
import com.ixtavan.wedo.sal.student.dto.ClueAuditDetailDto;
import com.ixtavan.wedo.sal.student.dto.ClueListReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueMergeReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueMergeRespDto;
import com.ixtavan.wedo.sal.student.dto.RepeatClueRespDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;
import com.ixtavan.wedo.sal.student.dto.StudentListReqDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;

import java.util.List;
import java.util.Map;

public interface StudentCommonService {
    void checkClueOrStudentRepeat(List<StudentListResponseDto> respDtoList);

    List<StudentListResponseDto> getClueListByParams(ClueListReqDto reqDto, PageDto pageDto);

    List<StudentListResponseDto> getWechatClueListByParams(ClueListReqDto reqDto, PageDto pageDto);

    List<StudentListResponseDto> getStudentListByParams(StudentListReqDto reqDto, PageDto pageDto);

    List<StudentListResponseDto> getWechatStudentListByParams(Map<String, Object> reqDto, PageDto pageDto);

    /**
     * Maps Student records into the same response type that the list queries return.
     */
    List<StudentListResponseDto> wrapResult(List<Student> studentList);

    ClueMergeRespDto getClueMergeInfo(long clueId, long clueIdTarget);

    /**
     * Counterpart of getClueMergeInfo: that method takes the two clue ids, while this one takes
     * the full merge request and returns a long.
     */
    long mergeClueInfo(ClueMergeReqDto reqDto);

    List<RepeatClueRespDto> getRepeatClueList(long id);

    /**
     * Alternative to the id overload, matching on name and mobile instead.
     */
    List<RepeatClueRespDto> getRepeatClueList(String name, String mobile);

    void saveBefore(StudentBaseDto reqDto);

    List<CallMobileRespDto> getStudentMobiles(long studentId);

    //获取学生
    List<Student> getStudentByOpenId(String openId);

    List<Student> getStudentParentByOpenId(String openId);

    //绑定
    List<Student> getAndUpdateStudent(String openId, String unionId);

    /**
     * Parent counterpart of getAndUpdateStudent, taking the same openId and unionId pair.
     */
    List<Student> getAndUpdateStudentParent(String openId, String unionId);

    //解绑

    void unbindWechat(long studentId, String openId);

    /**
     * Parent variant of unbindWechat; it also takes an int parentType.
     */
    void unbindParentWechat(long studentId, int parentType, String openId);

    //修改头像
    void modifyHeadImg(long studentId, String headImg);

    long getClueCountByUserId(long userId);

    void delayFollowTime(Long clueId, String reason);

    /**
     * Reads back the detail for the delay that delayFollowTime records for the same clue id.
     */
    ClueAuditDetailDto getClueDelayFollowTimeDetail(Long clueId);

    int computeLastFollowTime(int quitStatus, Student student);
}
