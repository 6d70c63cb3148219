/*
 * Declares clue data access on the Student entity by extending CommonDao<Student>, the same entity
 * type StudentDao uses. Its methods fall into a few groups: paged list queries that take a
 * parameter map plus a PageDto, lookups and per-key counts over names or mobiles, integer counts
 * over a collection of ids, per-user counts within a start and end time, and void batch updates
 * over a collection of ids together with a target user id or a note.
 */
package com.ixtavan.wedo.dal.student.dao;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.student.po.Student;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ClueDao extends CommonDao<Student> {

    /**
     * Filters arrive as a loose name-to-value map rather than typed arguments, so callers and
     * implementation must agree on the keys; the Wechat variant below has the same shape.
     */
    List<Student> getClueListParams(Map<String, Object> params, PageDto pageDto);

    List<Student> getWechatClueListParams(Map<String, Object> params, PageDto pageDto);

    List<Student> getRepeatCluesByNames(Collection<String> names);

    List<Student> getRepeatCluesByMobiles(Collection<String> mobiles);

    /**
     * Both count methods take a Set, so each mobile or name is passed once, and return an Integer
     * per String key.
     */
    Map<String, Integer> getCountByMobiles(Set<String> mobiles);

    Map<String, Integer> getCountByNames(Set<String> names);

    Student getClueById(long id);

    /**
     * Two overloads share this name: this one adds an offset and count window and a nullable
     * Integer status, while the one below takes only the name.
     */
    List<Student> getfuzzyByName(int offset, int count, Integer status, String name);

    List<Student> getfuzzyByName(String name);

    /**
     * status and user_id are boxed Integers and may be passed as null, unlike the primitive id
     * arguments of the single-record lookups.
     */
    int getClueCountByIds(Collection<Long> ids, Integer status, Integer user_id);

    int getClaimClueCountByIds(Collection<Long> ids);

    int getClaimTMKCountByIds(Collection<Long> ids);

    int getAllocationClueCountByIds(Collection<Long> ids);
    
    int getReturnToTmkCountByIds(Collection<Long> ids);

    List<Student> getNotFollowPrivateClues();

    /**
     * The paged list takes a PageDto while the count below takes no arguments, so a caller fetches
     * one page and the total with two separate calls.
     */
    List<Student> getHasFollowPrivateClues(PageDto pageDto);

    int getHasFollowPrivateCluesCount();

    void allocationTmkClue(Collection<Long> ids, Long shareUserId);

    /**
     * CC分配给顾问
     * @param ids
     * @param userId
     */
    void allocationCCClueToAdviser(Collection<Long> ids, Long userId);
    
    /**
     * CC分配给市场
     * @param ids
     * @param userId
     */
    void allocationCCClueToMarket(Collection<Long> ids, Long userId);

    /**
     * CC分配给TMK
     * @param ids
     * @param userId
     */
    void allocationCCClueToTmk(Collection<Long> ids, Long userId);

    /**
     * setInvalidClue, setTmkClueInvalidClue and setCCClueInvalidClue share one signature (ids plus
     * a note), so the compiler cannot catch a call to the wrong one.
     */
    void setInvalidClue(Collection<Long> ids, String note);

    void setTmkClueInvalidClue(Collection<Long> ids, String note);

    void setCCClueInvalidClue(Collection<Long> ids, String note);

    void setValidTmkClue(Collection<Long> ids, Long userId);

    /**
     * 变为有效线索
     * @param ids
     * @param userId
     */
    void setValidCCClueToTmk(Collection<Long> ids, Long userId);

    /**
     * 变为有效线索
     * @param ids
     * @param userId
     */
    void setValidCCClueToAdviser(Collection<Long> ids, Long userId);

    /**
     * CC给TMK领取线索
     * @param tmkIds
     * @param ccId
     */
    void claimCCClueToTmk(Collection<Long> tmkIds, Long ccId);
    
    /**
     * 给顾问领取CC线索
     * @param ids
     * @param ccId
     */
    void claimCCClueToAdviser(Collection<Long> ids, Long ccId);

    /**
     * This takes a tmkId where allocationTmkClue above takes a shareUserId; both are batch updates
     * over the same kind of ids collection.
     */
    void allocationClueToTMK(Collection<Long> ids, Long tmkId);
    
    /**
     * 将  TMK沟通失败的线索, 或无效线索 重新归回 TMK
     * @param ids
     */
    void returnToTmk(Collection<Long> ids);
    
    /**
     * 查询TMK 收集的线索数量
     * @param userId
     * @return
     */
    long getClueCountByUserId(long userId);

    List<Student> getPetitionedClueList(Map<String, Object> params, PageDto pageDto);

    /**
     * Each of these four returns a map keyed by Long with Integer values, and each takes boxed
     * Long startTime and endTime bounds that may be null.
     */
    Map<Long, Integer> getAllocateClueCountOfCC(Collection<Long> userIds, Long startTime, Long endTime);

    Map<Long, Integer> getAllocateClueCountOfTmk(Collection<Long> userIds, Long startTime, Long endTime);

    Map<Long, Integer> getCollectClueCountOfMarket(Collection<Long> userIds, Long startTime, Long endTime);

    Map<Long, Integer> getClueCountOfAssistant(Collection<Long> userIds, Long startTime, Long endTime);

}
