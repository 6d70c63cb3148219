/*
 * Declares access to StudentComment rows: a filtered, paged list for one student, the latest entry
 * per student for a batch of ids, and a bulk move of comments from one clue id to another.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.StudentComment;

import java.util.Collection;
import java.util.List;

public interface StudentCommentDao extends CommonDao<StudentComment> {
    /**
     * userId and isMilestone are boxed and may be null, and the shown implementation also accepts
     * a null pageDto.
     */
    List<StudentComment> getCommentList(Long studentId, Long userId, Integer isMilestone, PageDto pageDto, String... queryProps);

    /**
     * 批量查询多个学生最新跟进
     * @param studentIds
     * @return
     */
    List<StudentComment> batchQueryLatestComments(Collection<Long> studentIds);

    /**
     * 将sourceClueId线索的跟进沟通记录 , 转移到 targetClueId下.
     * @param sourceClueId
     * @param targetClueId
     */
    void transferCommentsToClue(long sourceClueId, long targetClueId);
}
