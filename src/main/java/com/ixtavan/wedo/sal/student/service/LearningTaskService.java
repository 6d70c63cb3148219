/*
 * Declares paged listing, counting, adding, editing and deleting of learning tasks keyed by
 * student id. One list overload also takes two dates to bound the results.
 */
package com.ixtavan.wedo.sal.student.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.sal.student.dto.learning.LearningTaskAddReqDto;
import com.ixtavan.wedo.sal.student.dto.learning.LearningTaskListRespDto;

import java.util.Date;
import java.util.List;

public interface LearningTaskService {

    List<LearningTaskListRespDto> getLearningTaskList(Long studentId, PageDto pageDto);

    /**
     * Same paged list as above, with beforeTime and afterTime as extra bounds.
     */
    List<LearningTaskListRespDto> getLearningTaskList(Long studentId, Date beforeTime, Date afterTime, PageDto pageDto);

    /**
     * The boolean result reports the outcome, so callers should check it.
     */
    boolean deleteLearningTask(Long id);

    void addLearningTask(LearningTaskAddReqDto reqDto);

    void editLearningTask(LearningTaskListRespDto dto);

    int getLearningTaskCount(Long studentId);
}
