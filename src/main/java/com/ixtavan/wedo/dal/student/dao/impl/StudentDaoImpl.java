/*
 * Reads and updates rows of the student table, which holds both clue and student records told
 * apart by a status column. Most read methods create a fresh SingleSqlBuilder per call, add a
 * condition only for each argument that is present (and positive, for ids), add a deletion-flag
 * condition, then pass the builder to the inherited queryList, uniqueResult or queryForObject.
 * Count methods put a count on id into the builder and report a null result as 0. The allocation
 * and browse-type methods skip the builder and run hand-written named-parameter UPDATE statements
 * through the inherited named JDBC template. The class declares no fields, so each call builds its
 * own query from its arguments alone.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.Expression;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.sqlbuilder.util.Expressions;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.StudentStatus;
import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * Repository bean over Student rows; createSqlBuilder, queryList, uniqueResult, queryForObject and
 * getNamedJdbcTemplate all come from JdbcTemplateDaoSupport typed to Student.
 */
@Repository
public class StudentDaoImpl extends JdbcTemplateDaoSupport<Student> implements StudentDao {

    /*
     * 根据id获取完整信息(Student与Clue信息)
     */
    @Override
    public Student getStudentAndClueById(long id) {
        // Looks up by primary key with no status condition, so a row is returned whether it is
        // still a clue or already a student, as long as it is not deleted.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.eq("id", id);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return this.uniqueResult(builder);
    }

    /**
     * @param searchKey 搜索 学生姓名、手机号
     * @param schoolId 机构id（市场）
     * @param channelType 渠道类型
     * @param status 状态
     */
    @Override
    public List<Student> searchStudentByParams(String searchKey, Long schoolId, Integer channelType, Integer status,
            PageDto page) {
        // Every filter below is optional: a blank key, a null or non-positive schoolId or
        // channelType, or a null page adds nothing, so all-null arguments list every non-deleted
        // row.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(searchKey)) {
            // The key is matched anywhere in either name or mobile, so a key of "138" finds a row
            // whose mobile contains 138 even when the name does not.
            builder.add(
                    Expressions.or(Expressions.like("name", searchKey, MatchMode.ANYWHERE), Expressions.or(Expressions
                            .like("mobile", searchKey, MatchMode.ANYWHERE))));
        }
        if (schoolId != null && schoolId > 0L) {
            builder.eq("schoolId", schoolId);
        }
        if (channelType != null && channelType > 0) {
            builder.eq("channelType", channelType);
        }
        if (page != null) {
            builder.setPage(page);
        }
        // Unlike the id filters, status is applied for any non-null value, so 0 is a real filter
        // value here.
        if (status != null) {
            builder.eq("status", status);
        }
        // Deleted rows are excluded whatever the other arguments are.
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }

    /*
     * 根据招生人员或市场专员查询学员.
     */
    @Override
    public List<Student> searchEnrolledStudentByParams(String searchKey, Long schoolId, Integer channelType,
            Long marketId, Long adviserId, Integer status, PageDto page) {
        // Same optional filters as the paged search, plus marketId and adviserId, each applied
        // only when positive; passing adviserId 0 therefore lists the students of every adviser,
        // not those with adviser 0.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(searchKey)) {
            builder.add(
                    Expressions.or(Expressions.like("name", searchKey, MatchMode.ANYWHERE), Expressions.or(Expressions
                            .like("mobile", searchKey, MatchMode.ANYWHERE))));
        }
        if (schoolId != null && schoolId > 0L) {
            builder.eq("schoolId", schoolId);
        }
        if (channelType != null && channelType > 0) {
            builder.eq("channelType", channelType);
        }
        if (marketId != null && marketId > 0L) {
            builder.eq("marketId", marketId);
        }
        if (adviserId != null && adviserId > 0L) {
            builder.eq("adviserId", adviserId);
        }
        if (page != null) {
            builder.setPage(page);
        }
        if (status != null) {
            builder.eq("status", status);
        }
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }

    /*
     * 查询用户名下相关学员（TMK、招生顾问、创建人或助教为该用户）
     */
    @Override
    public List<Student> searchStudentByParams(String searchKey, Long schoolId, Integer channelType, Integer status,
            long userId) {
        // Unpaged variant limited to rows linked to userId; the optional filters follow the same
        // null and positive checks as the paged search.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(searchKey)) {
            builder.add(
                    Expressions.or(Expressions.like("name", searchKey, MatchMode.ANYWHERE), Expressions.or(Expressions
                            .like("mobile", searchKey, MatchMode.ANYWHERE))));
        }
        if (schoolId != null && schoolId > 0L) {
            builder.eq("schoolId", schoolId);
        }
        if (channelType != null && channelType > 0) {
            builder.eq("channelType", channelType);
        }
        if (status != null) {
            builder.eq("status", status);
        }
        // A row is linked when the user is its TMK, adviser, creator or assistant; any one of the
        // four columns matching is enough. userId is a primitive, so this condition is always
        // added.
        builder.add(Expressions.or(Expressions.eq("tmkId", userId), Expressions.eq("adviserId", userId),
                Expressions.eq("creatorId", userId), Expressions.eq("assistantId", userId)));
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }

    @Override
    public Student getStudentById(long studentId) {
        // Unlike getStudentAndClueById, this also requires STUDENT status, so for the id of a row
        // that is still a clue it yields no result.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.eq("id", studentId);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return this.uniqueResult(builder);
    }

    @Override
    public List<Student> getStudentByIds(Set<Long> studentIds) {
        // A null or empty set fails at once with IllegalArgumentException, so no query with an
        // empty IN list is built.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(studentIds), "ids is empty");
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.in("id", studentIds);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }

    @Override
    public List<Student> getStudentAndClueByIds(Set<Long> studentIds) {
        // Same guard as getStudentByIds but with no status condition, so clues and students with
        // these ids are both returned.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(studentIds), "ids is empty");
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.in("id", studentIds);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }

    /**
     * 获取学员数量
     */
    @Override
    public Integer getStudentCount() {
        // Counts non-deleted rows in STUDENT status across all schools; a null query result is
        // reported as 0.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer totalCount = queryForObject(builder, Integer.class);
        return totalCount != null ? totalCount : 0;
    }

    @Override
    public List<Student> getAllStudents(PageDto page, String... queryProps) {
        // When page is null, setPage is skipped and the full list of non-deleted students comes
        // back.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        if (page != null) {
            builder.setPage(page);
        }
        return queryList(builder);
    }

    @Override
    public List<Student> getStudentListParams(Map<String, Object> params, PageDto page) {
        // Reads filters from a loosely typed map; each value is cast to the type the code expects
        // (String, Set<Long>, List<Long>, Integer or Long), so a value of another type throws
        // ClassCastException. A key that is absent adds no condition.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        if (StringUtils.isNotBlank((String) params.get("name"))) {
            // One name term is matched anywhere against the student name and both contact names.
            builder.add(Expressions.or(Expressions.like("name", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.like("contactsName", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.like("contacts2Name", (String) params.get("name"), MatchMode.ANYWHERE)));
        }
        if (StringUtils.isNotBlank((String) params.get("mobile"))) {
            // The mobile term is likewise matched against the student mobile and both contact
            // mobiles.
            builder.add(
                    Expressions.or(Expressions.like("mobile", (String) params.get("mobile"), MatchMode.ANYWHERE),
                            Expressions
                                    .like("contactsMobile", (String) params.get("mobile"), MatchMode.ANYWHERE),
                            Expressions
                                    .like("contacts2Mobile", (String) params.get("mobile"), MatchMode.ANYWHERE)));
        }

        // Ownership scope: with userIds alone, a row matches when any of its four role columns is
        // in the set. With userSchoolIds as well, rows in those schools also match; for example
        // userIds {7} with userSchoolIds [3] admits a row whose schoolId is 3 even though none of
        // its roles is 7. Without userIds, userSchoolIds adds nothing.
        if (params.get("userSchoolIds") == null) {
            if (params.get("userIds") != null) {
                builder.add(Expressions.or(Expressions.in("tmkId", (Set<Long>) params.get("userIds")),
                        Expressions.in("adviserId", (Set<Long>) params.get("userIds")),
                        Expressions.in("creatorId", (Set<Long>) params.get("userIds")),
                        Expressions.in("assistantId", (Set<Long>) params.get("userIds"))));
            }
        } else {
            if (params.get("userIds") != null) {
                builder.add(Expressions.or(Expressions.in("tmkId", (Set<Long>) params.get("userIds")),
                        Expressions.in("adviserId", (Set<Long>) params.get("userIds")),
                        Expressions.in("creatorId", (Set<Long>) params.get("userIds")),
                        Expressions.in("assistantId", (Set<Long>) params.get("userIds")),
                        Expressions.in("schoolId", (List<Long>) params.get("userSchoolIds"))));
            }
        }

        if (params.get("browseType") != null) {
            builder.eq("browseType", (Integer) params.get("browseType"));
        }
        if (params.get("assistantId") != null) {
            builder.eq("assistantId", (Long) params.get("assistantId"));
        }
        if (params.get("schoolId") != null) {
            builder.eq("schoolId", (Long) params.get("schoolId"));
        }
        if (params.get("bindWechat") != null) {
            // bindWechat equal to YES selects rows with a non-null, non-empty weixinOpenId; any
            // other value selects rows where it is null or empty.
            if ((Integer) params.get("bindWechat") == YesOrNoType.YES.getType()) {
                builder.add(Expressions.and(Expressions.isNotNull("weixinOpenId"),
                        Expressions.ne("weixinOpenId", "")));
            } else {
                builder.add(Expressions
                        .or(Expressions.isNull("weixinOpenId"), Expressions.eq("weixinOpenId", "")));
            }
        }
        if (params.get("canRecommend") != null) {
            builder.eq("canRecommend", (Integer) params.get("canRecommend"));
        }
        if (params.get("hasIntermediary") != null) {
            builder.eq("hasIntermediary", (Integer) params.get("hasIntermediary"));
        }
        if (params.get("marketId") != null) {
            builder.eq("marketId", (Long) params.get("marketId"));
        }
        if (params.get("adviserId") != null) {
            builder.eq("adviserId", (Long) params.get("adviserId"));
        }
        // Both bounds must be present, and a single bound is ignored; each is an epoch-millisecond
        // Long turned into a Date for the transformTime range.
        if (params.get("startTime") != null && params.get("endTime") != null) {
            builder.between("transformTime", new Date((Long) params.get("startTime")), new Date((Long) params.get("endTime")));
        }
        // Results are limited to students, ordered newest transformTime first, then paged.
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        builder.desc("transformTime");
        builder.setPage(page);
        return queryList(builder);
    }

    @Override
    public List<Student> getWechatStudentListParams(Map<String, Object> params, PageDto page) {
        // The single name value is tried against the names and the mobiles of the student and both
        // contacts, so one search box finds a row by either.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        if (StringUtils.isNotBlank((String) params.get("name"))) {
            builder.add(Expressions.or(Expressions.like("name", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.like("contactsName", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.like("contacts2Name", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.or(Expressions.like("mobile", (String) params.get("name"), MatchMode.ANYWHERE),
                            Expressions.like("contactsMobile", (String) params.get("name"),
                                    MatchMode.ANYWHERE),
                            Expressions.like("contacts2Mobile", (String) params.get("name"),
                                    MatchMode.ANYWHERE))));
        }
        // The role filter applies only for a non-empty userIds set; an empty or missing set leaves
        // the result unrestricted by role rather than emptying it.
        if (CollectionUtils.isNotEmpty((Set<Long>) params.get("userIds"))) {
            builder.add(Expressions.or(Expressions.in("tmkId", (Set<Long>) params.get("userIds")),
                    Expressions.in("adviserId", (Set<Long>) params.get("userIds")),
                    Expressions.in("creatorId", (Set<Long>) params.get("userIds")),
                    Expressions.in("assistantId", (Set<Long>) params.get("userIds"))));
        }
        // A non-empty assistantIds set further requires the assistant to be in that set, on top of
        // any userIds match.
        if (CollectionUtils.isNotEmpty((Set<Long>) params.get("assistantIds"))) {
            builder.in("assistantId", (Set<Long>) params.get("assistantIds"));
        }
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        builder.setPage(page);
        return queryList(builder);
    }

    @Override
    public int getStudentCountByIds(Set<Long> studentIds) {
        // Counts how many of the given ids are non-deleted students; ids that are clues, deleted
        // or unknown are not counted, so comparing the result with the set size tells whether all
        // ids are valid students.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(studentIds), "ids is empty");
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.in("id", studentIds);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    @Override
    public List<Student> getStudentByMobiles(String mobile, String... queryProps) {
        // Exact match on mobile, not a substring match, limited to non-deleted students.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.eq("mobile", mobile);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }

    @Override
    public void allocationStudentToAdviser(Collection<Long> studentIds, Long adviserId) {
        // Both guards throw IllegalArgumentException: one for an empty id collection, one for an
        // adviserId that is null or 0.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(studentIds), "ids is empty");
        Preconditions.checkArgument(adviserId != null && adviserId != 0, "adviserId is null");
        StringBuilder sql = new StringBuilder();
        // Assigning an adviser stamps the allocation time and update time with the current time
        // and clears last_follow_time, so a reassigned student shows no follow-up yet.
        sql.append("update student set adviser_id=:adviserId, "
                + "adviser_allocate_time=:adviserAllocateTime, last_follow_time=:lastFollowTime, update_time =:updateTime where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("adviserId", adviserId);
        params.put("adviserAllocateTime", new Date());
        params.put("lastFollowTime", null);
        params.put("updateTime", new Date());
        // The collection is bound by name to the :ids placeholder of the IN clause; each map key
        // must match its placeholder exactly.
        params.put("ids", studentIds);
        this.getNamedJdbcTemplate().update(sql.toString(), params);
    }

    @Override
    public void allocationStudentToTmk(Collection<Long> studentIds, Long tmkId) {
        // Same guards as adviser allocation; only the TMK id, its allocation time and update_time
        // change, and last_follow_time is left untouched.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(studentIds), "ids is empty");
        Preconditions.checkArgument(tmkId != null && tmkId != 0, "tmkId is null");
        StringBuilder sql = new StringBuilder();
        sql.append("update student set tmk_id=:tmkId, "
                + "tmk_allocate_time=:tmkAllocateTime, update_time =:updateTime where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("tmkId", tmkId);
        params.put("tmkAllocateTime", new Date());
        params.put("updateTime", new Date());
        params.put("ids", studentIds);
        this.getNamedJdbcTemplate().update(sql.toString(), params);
    }

    @Override
    public void allocationStudentToAssistant(Collection<Long> studentIds, Long assistantId) {
        // Assistant allocation records no allocation time, only the new assistant and update_time.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(studentIds), "ids is empty");
        Preconditions.checkArgument(assistantId != null && assistantId != 0, "assistantId is null");
        StringBuilder sql = new StringBuilder();
        sql.append("update student set assistant_id=:assistantId, update_time =:updateTime where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("assistantId", assistantId);
        params.put("updateTime", new Date());
        params.put("ids", studentIds);
        this.getNamedJdbcTemplate().update(sql.toString(), params);
    }

    @Override
    public void setStudentBrowseType(Collection<Long> ids, int browseType) {
        // Sets browse_type on the listed rows; this statement does not write update_time.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student set browse_type=:browseType where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("browseType", browseType);
        params.put("ids", ids);
        this.getNamedJdbcTemplate().update(sql.toString(), params);

    }

    @Override
    public void setStudentBrowseTypeAndStatus(Collection<Long> ids, int browseType, int studentStatus) {
        // Writes browse_type and student_status together in one statement against the
        // schema-qualified table name.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update wedo.student set browse_type=:browseType, student_status=:studentStatus where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("browseType", browseType);
        params.put("studentStatus", studentStatus);
        params.put("ids", ids);
        this.getNamedJdbcTemplate().update(sql.toString(), params);
    }

    @Override
    public List<Student> getfuzzyAllByName(String name) {
        // A blank name skips the name filter; results are ordered newest createTime first and
        // paged with a freshly constructed PageDto, so the caller has no choice of page.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        PageDto page = new PageDto();
        if (StringUtils.isNotBlank(name)) {
            builder.like("name", name, MatchMode.ANYWHERE);
        }
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.setPage(page);
        builder.desc("createTime");
        return queryList(builder);
    }

    @Override
    public int getStudentCountBySchoolId(Long schoolId, Collection<Integer> status) {
        // schoolId is always applied; status uses IN only when the collection is non-empty, so a
        // null or empty collection counts every status in the school.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.eq("schoolId", schoolId);
        if (CollectionUtils.isNotEmpty(status)) {
            builder.in("status", status);
        }

        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    @Override
    public int getAllotTMKStudentCount(Collection<Long> tmkIds) {
        // Counts non-deleted rows whose TMK is any of the given ids; an empty collection throws
        // IllegalArgumentException.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(tmkIds), "tmkIds不能为空");

        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.in("tmkId", tmkIds);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    @Override
    public int getAllotAssitStudentCount(Collection<Long> assistantIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(assistantIds), "assistantId不能为空");

        // Same count as for TMKs, keyed on assistantId.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.in("assistantId", assistantIds);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    @Override
    public int getAllotAdviserStudentCount(Collection<Long> adviserIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(adviserIds), "adviserIds不能为空");
        // Same count again, keyed on adviserId.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.in("adviserId", adviserIds);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    @Override
    public List<Student> getStudentByName(String name, Integer clueStatus) {
        // Substring match on name with an optional status; no paging is applied, so every match is
        // returned.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.like("name", name, MatchMode.ANYWHERE);
        if (clueStatus != null) {
            builder.eq("status", clueStatus);
        }
        return queryList(builder);
    }

    @Override
    public List<Student> getStudentByNameOrMobile(String searchKey, Collection<Long> studentIds, Integer clueStatus,
            PageDto page) {
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        // A non-empty studentIds collection restricts the result to those ids; null or empty
        // leaves the id unrestricted rather than returning nothing.
        if (CollectionUtils.isNotEmpty(studentIds)) {
            builder.in("id", studentIds);
        }
        if (StringUtils.isNotBlank(searchKey)) {
            builder.add(Expressions.or(Expressions.like("name", searchKey, MatchMode.ANYWHERE),
                    Expressions.like("mobile", searchKey, MatchMode.ANYWHERE)));
        }
        if (clueStatus != null) {
            builder.eq("status", clueStatus);
        }
        if (page != null) {
            builder.setPage(page);
        }
        return queryList(builder);
    }

    @Override
    public List<Student> getValidStudentAndClue(String searchKey, Collection<Long> studentIds,
        Collection<Integer> clueStatus, PageDto page) {
        // Returns rows with normal studentStatus that are either private clues or students,
        // optionally narrowed by an id set and a name-or-mobile key.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        if(CollectionUtils.isNotEmpty(studentIds)){
            builder.in("id", studentIds);
        }
        if (StringUtils.isNotBlank(searchKey)) {
            builder.add(Expressions.or(Expressions.like("name", searchKey, MatchMode.ANYWHERE),
                    Expressions.like("mobile", searchKey, MatchMode.ANYWHERE)));
        }

        builder.eq("studentStatus", StudentStatus.NORMARL.getStatus());
        // Two alternatives are passed to builder.or: CLUE status with PRIVATE clue type, or
        // STUDENT status; a clue of any other type matches neither.
        builder.or(Expressions.and(Expressions.eq("status", ClueStatus.CLUE.getStatus()), Expressions.eq("clueType", ClueType.PRIVATE.getType())),
                Expressions.or(Expressions.eq("status", ClueStatus.STUDENT.getStatus())));

        if (page != null) {
            builder.setPage(page);
        }
        return queryList(builder);
    }


    @Override
    public List<Student> getWechatStudentListByMobile(String mobile) {
        // Substring match on the student's own mobile, limited to non-deleted students; the parent
        // variant below searches the contact mobiles instead.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.like("mobile", mobile, MatchMode.ANYWHERE);
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        return queryList(builder);
    }

    @Override
    public List<Student> getWechatStudentByIds(Collection<Long> studentIds, String... queryProps) {
        // Only the columns named in queryProps are selected; rows must have a non-null
        // weixinOpenId, normal studentStatus and STUDENT status.
        SingleSqlBuilder<Student> builder = createSqlBuilder(queryProps);
        builder.in("id", studentIds);
        builder.isNotNull("weixinOpenId");
        builder.eq("studentStatus", StudentStatus.NORMARL.getStatus());
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        return queryList(builder);
    }

    @Override
    public List<Student> getWechatStudentParentListByMobile(String mobile) {
        // Substring match on either contact mobile, so a parent's number finds every student that
        // lists it as first or second contact.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        builder.add(Expressions.or(Expressions.like("contactsMobile", mobile, MatchMode.ANYWHERE),
                Expressions.like("contacts2Mobile", mobile, MatchMode.ANYWHERE)));
        builder.eq("status", ClueStatus.STUDENT.getStatus());
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        return queryList(builder);
    }

    @Override
    public List<Student> getMyStudents(Collection<Long> userIds, String searchKey) {
        // Matches rows where any user in userIds is the TMK, adviser, market or assistant; here
        // marketId takes the place that creatorId has in the other role filters. The optional key
        // matches the name only, not the mobile.
        SingleSqlBuilder<Student> builder = createSqlBuilder();
        if (StringUtils.isNotBlank(searchKey)) {
            builder.like("name", searchKey, MatchMode.ANYWHERE);
        }

        builder.add(Expressions.or(Expressions.in("tmkId", userIds), Expressions.in("adviserId", userIds),
                Expressions.in("marketId", userIds), Expressions.in("assistantId", userIds)));
        builder.eq("isDel", UserStatus.NORMAL.getStatus());

        return queryList(builder);
    }
}
