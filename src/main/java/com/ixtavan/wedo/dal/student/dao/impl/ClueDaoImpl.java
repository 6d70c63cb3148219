/*
 * Reads and rewrites clue rows of the student table for list screens, duplicate checks, per-owner
 * statistics and ownership changes. Query methods put conditions on a SingleSqlBuilder from the
 * inherited createSqlBuilder, then run it through queryList, uniqueResult, queryForObject or
 * query2ListMap. The duplicate counters and every update method instead send hand-written SQL with
 * named parameters through getNamedJdbcTemplate. Ownership lives in tmk_id, adviser_id and
 * market_id with their allocation times, where the reset methods write 0 for no owner, and status,
 * clue_type and ocean_clue_type decide which lists and counts a row falls in. No state is kept
 * between calls; each update method rewrites the listed ids in one statement.
 */
package com.ixtavan.wedo.dal.student.dao.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.bean.Expression;
import com.ixtavan.tianxiao.sqlbuilder.bean.impl.MatchMode;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.tianxiao.sqlbuilder.util.Expressions;
import com.ixtavan.tianxiao.util.query.BatchQueryCallback;
import com.ixtavan.tianxiao.util.query.MapBatchQueryTemplate;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.FromTmkStatus;
import com.ixtavan.wedo.common.enums.OceanClueType;
import com.ixtavan.wedo.common.enums.UserStatus;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.student.dao.ClueDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Repository;

/**
 * DAO for clue rows kept in the student table. Reads go through the SQL builder, and the bulk
 * updates use named-parameter SQL.
 */
@Repository
public class ClueDaoImpl extends JdbcTemplateDaoSupport<Student> implements ClueDao {

    /**
     * Returns one page of clues filtered by whichever keys params carries; an absent key adds
     * nothing. The status key does three jobs here: it picks which owner columns userIds is
     * matched against, it is an equality filter of its own, and together with clueType it picks
     * the sort column. Values are cast, not converted, so callers must store Integer, Long,
     * Set<Long> or List<Long> exactly as each branch expects.
     */
    @Override
    public List<Student> getClueListParams(Map<String, Object> params, PageDto page) {
        // A fresh builder per call. Conditions accumulate on it in the order below and only run
        // when queryList is reached at the end.
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        // Substring match on the clue's own name and both contact names. Blank input adds no name
        // filter.
        if (StringUtils.isNotBlank((String) params.get("name"))) {
            builder.add(Expressions.or(
                    Expressions.like("name", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.like("contactsName", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.like("contacts2Name", (String) params.get("name"), MatchMode.ANYWHERE)));
        }


        // Substring match on the clue's mobile and both contact mobiles. Blank input adds no
        // mobile filter.
        if (StringUtils.isNotBlank((String) params.get("mobile"))) {
            builder.add(Expressions.or(
                    Expressions.like("mobile", (String) params.get("mobile"), MatchMode.ANYWHERE),
                    Expressions.like("contactsMobile", (String) params.get("mobile"), MatchMode.ANYWHERE),
                    Expressions.like("contacts2Mobile", (String) params.get("mobile"), MatchMode.ANYWHERE)));
        }

        // The userIds filter is an OR across owner columns. A clue matches if any listed user is
        // its TMK or creator, and outside this branch also its adviser.
        if (params.get("status") != null && ((Integer) params.get("status")) == ClueStatus.TMK.getStatus()) {
            if (params.get("userIds") != null) {
                builder.add(Expressions.or(
                        Expressions.in("tmkId", (Set<Long>) params.get("userIds")),
                        Expressions.in("creatorId", (Set<Long>) params.get("userIds"))));
            }
        } else {
            // Without userSchoolIds, owner matching uses only the three user columns, and a
            // missing userIds adds no owner condition at all.
            if (params.get("userSchoolIds") == null) {
                if (params.get("userIds") != null) {
                    builder.add(Expressions.or(
                            Expressions.in("tmkId", (Set<Long>) params.get("userIds")),
                            Expressions.in("adviserId", (Set<Long>) params.get("userIds")),
                            Expressions.in("creatorId", (Set<Long>) params.get("userIds"))));
                }
            } else {
                // With userSchoolIds present, a clue in any listed school also matches, which
                // widens the result. The school clause is added only when userIds is present too,
                // and the school list must be a List<Long> or the cast throws.
                if (params.get("userIds") != null) {
                    builder.add(Expressions.or(
                            Expressions.in("tmkId", (Set<Long>) params.get("userIds")),
                            Expressions.in("adviserId", (Set<Long>) params.get("userIds")),
                            Expressions.in("creatorId", (Set<Long>) params.get("userIds")),
                            Expressions.in("schoolId", (List<Long>) params.get("userSchoolIds"))));
                }
            }
        }


        // Each optional filter is skipped when its key is absent. A present value must be of the
        // cast type, Integer or Long, or a ClassCastException is thrown.
        if (params.get("channelType") != null) {
            builder.eq("channelType", (Integer) params.get("channelType"));
        }

        if (params.get("consultStatus") != null) {
            builder.eq("consultStatus", (Integer) params.get("consultStatus"));
        }

        if (params.get("studyPhase") != null) {
            builder.eq("studyPhase", (Integer) params.get("studyPhase"));
        }

        // These single-owner equality filters are added on top of any userIds group above, so both
        // must hold. For example, userIds={7} with adviserId=9 keeps only clues where 9 is the
        // adviser and 7 is the TMK, adviser or creator.
        if (params.get("tmkId") != null) {
            builder.eq("tmkId", (Long) params.get("tmkId"));
        }

        if (params.get("adviserId") != null) {
            builder.eq("adviserId", (Long) params.get("adviserId"));
        }

        if (params.get("schoolId") != null) {
            builder.eq("schoolId", (Long) params.get("schoolId"));
        }

        if (params.get("oceanClueType") != null) {
            builder.eq("oceanClueType", (Integer) params.get("oceanClueType"));
        }

        if (params.get("clueType") != null) {
            builder.eq("clueType", (Integer) params.get("clueType"));
        }
        // status was already read for the owner branch and is applied as a filter only here. A
        // non-Integer value would already have failed at the earlier cast.
        if (params.get("status") != null) {
            builder.eq("status", (Integer) params.get("status"));
        }
        // Deleted rows are always excluded, whatever params hold.
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        // marketId narrows to one market owner, on top of the other filters.
        if (params.get("marketId") != null) {
            builder.eq("marketId", (Long) params.get("marketId"));
        }
        // Both bounds are needed. With only one of them, no time filter is applied. Values must be
        // Long epoch milliseconds, or the cast throws.
        if (params.get("startTime") != null && params.get("endTime") != null) {
            // Both values are epoch milliseconds turned straight into Dates. Day boundaries come
            // only from DateUtil below.
            Date startTime = new Date((Long) params.get("startTime"));
            Date endTime = new Date((Long) params.get("endTime"));
            // Equal bounds mean a single-day pick. The start is pulled back to the start of that
            // day, and the end is always pushed to the end of its day. For example,
            // start=end=10:30 on one day gives that whole day. Unequal bounds keep the start
            // exactly as given.
            if (startTime.getTime() == endTime.getTime()) {
                startTime = DateUtil.getStartOfDay(startTime);
            }
            endTime = DateUtil.getEndOfDay(endTime);
            // The range is applied to createTime, so it selects by when the clue was created, not
            // when it was allocated.
            builder.between("createTime", startTime, endTime);
        }
        // createTime is the default sort column, kept unless the status and clueType pair below
        // picks an allocation column.
        String descBy = "createTime";
        // Sort order depends on both status and clueType being given. TMK+PRIVATE sorts by
        // tmkAllocateTime and CLUE+PRIVATE by adviserAllocateTime. Any other combination, or
        // either value missing, keeps createTime.
        if (params.get("status") != null && params.get("clueType") != null) {
            if (((Integer) params.get("status")) == ClueStatus.TMK.getStatus() && ((Integer) params.get("clueType")) == ClueType.PRIVATE.getType()) {
                descBy = "tmkAllocateTime";
            } else if (((Integer) params.get("status")) == ClueStatus.CLUE.getStatus() && ((Integer) params.get("clueType")) == ClueType.PRIVATE.getType()) {
                descBy = "adviserAllocateTime";
            }
        }
        // canRecommend and hasIntermediary are plain Integer equality filters, skipped when
        // absent, like the ones above.
        if (params.get("canRecommend") != null) {
            builder.eq("canRecommend", (Integer) params.get("canRecommend"));
        }
        if (params.get("hasIntermediary") != null) {
            builder.eq("hasIntermediary", (Integer) params.get("hasIntermediary"));
        }
        // Sorting and paging are set last, once descBy is settled. The page object passed in
        // decides offset and size.
        builder.desc(descBy);
        builder.setPage(page);


        return queryList(builder);
    }

    /**
     * Pages through clues that carry a petition time and a real adviser, newest petition first,
     * optionally only those whose TMK is in tmkIds. Unlike the other list queries, no status or
     * isDel condition is added here, so rows are returned whatever those columns hold.
     */
    @Override
    public List<Student> getPetitionedClueList(Map<String, Object> params, PageDto page) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        // A missing tmkIds key means any TMK. A present value must be a Set<Long> or the cast
        // throws.
        if (params.get("tmkIds") != null) {
            builder.in("tmkId", (Set<Long>) params.get("tmkIds"));
        }

        if (params.get("startTime") != null && params.get("endTime") != null) {
            Date startTime = new Date((Long) params.get("startTime"));
            Date endTime = new Date((Long) params.get("endTime"));
            // Same day-widening rule as getClueListParams, applied to petitionTime instead of
            // createTime.
            if (startTime.getTime() == endTime.getTime()) {
                startTime = DateUtil.getStartOfDay(startTime);
            }
            endTime = DateUtil.getEndOfDay(endTime);
            builder.between("petitionTime", startTime, endTime);
        }
        // Only clues with a real adviser count here. The reset methods write adviser_id=0 to mean
        // "no adviser", so 0 and below are excluded.
        builder.gt("adviserId", 0);
        // Rows without petitionTime are excluded even when no range is given, so every returned
        // row has a value in the sort column.
        builder.isNotNull("petitionTime");
        builder.desc("petitionTime");
        builder.setPage(page);
        return queryList(builder);
    }

    /**
     * A slimmer variant of getClueListParams: one keyword searches names and mobiles together, and
     * there is no school, channel, market or date filter. status and clueType are mandatory here
     * rather than optional.
     */
    @Override
    public List<Student> getWechatClueListParams(Map<String, Object> params, PageDto page) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();

        // One keyword is matched as a substring against the three name columns and the three
        // mobile columns, so a name or a number finds the clue.
        if (StringUtils.isNotBlank((String) params.get("name"))) {
            builder.add(Expressions.or(
                    Expressions.like("name", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.like("contactsName", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.like("contacts2Name", (String) params.get("name"), MatchMode.ANYWHERE),
                    Expressions.or(Expressions.like("mobile", (String) params.get("name"), MatchMode.ANYWHERE),
                            Expressions.like("contactsMobile", (String) params.get("name"), MatchMode.ANYWHERE),
                            Expressions.like("contacts2Mobile", (String) params.get("name"), MatchMode.ANYWHERE))));
        }

        // As in getClueListParams, TMK clues match on their TMK or creator only; the other branch
        // also matches clues whose adviser is in userIds.
        if (params.get("status") != null && ((Integer) params.get("status")) == ClueStatus.TMK.getStatus()) {
            if (params.get("userIds") != null) {
                builder.add(Expressions.or(
                        Expressions.in("tmkId", (Set<Long>) params.get("userIds")),
                        Expressions.in("creatorId", (Set<Long>) params.get("userIds"))));

            }
        } else {
            // Outside TMK status, the adviser column joins the owner match, so advisers see the
            // CLUE clues handed to them.
            if (params.get("userIds") != null) {
                builder.add(Expressions.or(
                        Expressions.in("tmkId", (Set<Long>) params.get("userIds")),
                        Expressions.in("adviserId", (Set<Long>) params.get("userIds")),
                        Expressions.in("creatorId", (Set<Long>) params.get("userIds"))));
            }
        }

        // Both equality filters are added without a null check, unlike getClueListParams, because
        // the sort choice below needs both values anyway.
        builder.eq("clueType", (Integer) params.get("clueType"));
        builder.eq("status", (Integer) params.get("status"));
        // Deleted rows are always excluded.
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        builder.setPage(page);
        // Both status and clueType must be present as Integer. They are unboxed here, so a missing
        // one throws NullPointerException. TMK private clues sort by TMK allocation, CLUE private
        // clues by adviser allocation, and everything else by creation time.
        if (((Integer) params.get("status")) == ClueStatus.TMK.getStatus() && ((Integer) params.get("clueType")) == ClueType.PRIVATE.getType()) {
            builder.desc("tmkAllocateTime");
        } else if (((Integer) params.get("status")) == ClueStatus.CLUE.getStatus() && ((Integer) params.get("clueType")) == ClueType.PRIVATE.getType()) {
            builder.desc("adviserAllocateTime");
        } else {
            builder.desc("createTime");
        }

        return queryList(builder);
    }

    /**
     * Counts, for each requested number, how many live rows hold it in any of the three mobile
     * columns, so a caller can see which numbers already exist. It runs three grouped queries, one
     * per column, each batched over the whole input, and then sums the three result maps per
     * number.
     */
    @Override
    public Map<String, Integer> getCountByMobiles(Set<String> mobiles) {
        // Empty or null input returns null, not an empty map, so callers must check for null
        // before reading counts.
        if (CollectionUtils.isEmpty(mobiles)) {
            return null;
        }
        // params0 and sql0 are final so that the anonymous callback can capture them. The same map
        // object is reused for every chunk.
        final Map<String, Object> params0 = Maps.newHashMap();
        final StringBuffer sql0 = new StringBuffer();
        sql0.append("select mobile as cmobile, count(id) as count ")
                .append(" from student where");
        // is_del is compared against a constant written into the SQL text. The numbers travel as
        // the named collection :mobils, which the named template expands into one placeholder per
        // element of the chunk.
        sql0.append(" mobile in(:mobils ) and is_del=" + DeleteStatus.NORMAL.getValue());
        // Grouping by the alias gives one row per distinct stored number, with the number of live
        // rows holding it.
        sql0.append(" group by cmobile");

        MapBatchQueryTemplate<String, String, Integer> query = new MapBatchQueryTemplate<String, String, Integer>();
        // The template runs the query once per chunk of the input and merges the per-chunk maps.
        // The shared params map is overwritten on each call, and its "mobils" key must keep
        // matching the :mobils placeholder in sql0.
        Map<String, Integer> mobileCountMap0 = query.batchQuery(mobiles, new BatchQueryCallback<String, Map<String, Integer>>() {
            @Override
            public Map<String, Integer> doQuery(Collection<String> querySet) {
                params0.put("mobils", querySet);
                // Each chunk gets its own result map. Numbers with no matching row produce no
                // entry, and the summing loop below fills in the 0.
                Map<String, Integer> mobileCountMapTemp = ClueDaoImpl.this.getNamedJdbcTemplate().query(sql0.toString(), params0, new ResultSetExtractor<Map<String, Integer>>() {
                    @Override
                    public Map<String, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        while (rs.next()) {
                            map.put(rs.getString("cmobile"), rs.getInt("count"));
                        }
                        return map;
                    }
                });
                return mobileCountMapTemp;
            }
        });

        // A second pass over the same input, against contacts_mobile. Each contact column is
        // grouped separately so its own count can be summed below.
        final Map<String, Object> params1 = Maps.newHashMap();
        final StringBuffer sql1 = new StringBuffer();
        // The alias contactsMobile is both the group key and the column name read back in the
        // extractor. Renaming one side alone makes getString fail.
        sql1.append("select contacts_mobile as contactsMobile, count(id) as count ")
                .append(" from student where");
        sql1.append(" contacts_mobile in(:mobils ) and is_del=" + DeleteStatus.NORMAL.getValue());
        sql1.append(" group by contactsMobile");

        MapBatchQueryTemplate<String, String, Integer> query1 = new MapBatchQueryTemplate<String, String, Integer>();
        Map<String, Integer> mobileCountMap1 = query1.batchQuery(mobiles, new BatchQueryCallback<String, Map<String, Integer>>() {
            @Override
            public Map<String, Integer> doQuery(Collection<String> querySet) {
                params1.put("mobils", querySet);
                Map<String, Integer> mobileCountMapTemp = ClueDaoImpl.this.getNamedJdbcTemplate().query(sql1.toString(), params1, new ResultSetExtractor<Map<String, Integer>>() {
                    @Override
                    public Map<String, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        while (rs.next()) {
                            map.put(rs.getString("contactsMobile"), rs.getInt("count"));
                        }
                        return map;
                    }
                });
                return mobileCountMapTemp;
            }
        });

        // Third pass, against contacts2_mobile. A number used only as a second contact still
        // counts as a repeat.
        final Map<String, Object> params2 = Maps.newHashMap();
        final StringBuffer sql2 = new StringBuffer();
        // Same shape as the first two queries, with contacts2Mobile as the alias read back below.
        sql2.append("select contacts2_mobile as contacts2Mobile, count(id) as count ")
                .append(" from student where");
        sql2.append(" contacts2_mobile in(:mobils ) and is_del=" + DeleteStatus.NORMAL.getValue());
        sql2.append(" group by contacts2Mobile");

        MapBatchQueryTemplate<String, String, Integer> query2 = new MapBatchQueryTemplate<String, String, Integer>();
        Map<String, Integer> mobileCountMap2 = query2.batchQuery(mobiles, new BatchQueryCallback<String, Map<String, Integer>>() {
            @Override
            public Map<String, Integer> doQuery(Collection<String> querySet) {
                params2.put("mobils", querySet);
                Map<String, Integer> mobileCountMapTemp = ClueDaoImpl.this.getNamedJdbcTemplate().query(sql2.toString(), params2, new ResultSetExtractor<Map<String, Integer>>() {
                    @Override
                    public Map<String, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        while (rs.next()) {
                            map.put(rs.getString("contacts2Mobile"), rs.getInt("count"));
                        }
                        return map;
                    }
                });
                return mobileCountMapTemp;
            }
        });

        // Every requested value gets a key, starting at 0, so a value with no rows reads 0 instead
        // of being absent. The three per-column counts are then added together. For example, a
        // number found twice in mobile, once in contacts_mobile and never in contacts2_mobile maps
        // to 3. A row holding the same number in two of its columns is counted once per column.
        Map<String, Integer> mobileCountMap = Maps.newHashMap();

        for (String mobile : mobiles) {
            mobileCountMap.put(mobile, 0);
        }

        // Any of the three maps may lack a key, so each one is null-checked before it is added to
        // the running total.
        for (String mobile : mobiles) {
            if (mobileCountMap0.get(mobile) != null) {
                mobileCountMap.put(mobile, mobileCountMap.get(mobile) + mobileCountMap0.get(mobile));
            }
            if (mobileCountMap1.get(mobile) != null) {
                mobileCountMap.put(mobile, mobileCountMap.get(mobile) + mobileCountMap1.get(mobile));
            }
            if (mobileCountMap2.get(mobile) != null) {
                mobileCountMap.put(mobile, mobileCountMap.get(mobile) + mobileCountMap2.get(mobile));
            }
        }
        // The result has exactly one key per distinct input number, including numbers with a total
        // of 0.
        return mobileCountMap;
    }

    @Override
    public Map<String, Integer> getCountByNames(Set<String> names) {
        // Same contract as getCountByMobiles: null on empty input, otherwise one key per name,
        // summed across name, contacts_name and contacts2_name.
        if (CollectionUtils.isEmpty(names)) {
            return null;
        }
        // The name version mirrors the mobile version query for query; only the columns, aliases
        // and the :names placeholder differ.
        final Map<String, Object> params0 = Maps.newHashMap();
        final StringBuffer sql0 = new StringBuffer();
        sql0.append("select name as cname, count(id) as count")
                .append(" from student where");
        sql0.append(" name in(:names ) and is_del=" + DeleteStatus.NORMAL.getValue());
        sql0.append(" group by cname");

        MapBatchQueryTemplate<String, String, Integer> query = new MapBatchQueryTemplate<String, String, Integer>();
        Map<String, Integer> nameCountMap0 = query.batchQuery(names, new BatchQueryCallback<String, Map<String, Integer>>() {
            @Override
            public Map<String, Integer> doQuery(Collection<String> querySet) {
                // The chunk is bound under names to match the :names placeholder in sql0. Changing
                // one without the other leaves the parameter unbound.
                params0.put("names", querySet);
                Map<String, Integer> nameCountMapTemp = ClueDaoImpl.this.getNamedJdbcTemplate().query(sql0.toString(), params0, new ResultSetExtractor<Map<String, Integer>>() {
                    @Override
                    public Map<String, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        while (rs.next()) {
                            // cname is the alias chosen in sql0, which keeps it distinct from the
                            // name column it groups.
                            map.put(rs.getString("cname"), rs.getInt("count"));
                        }
                        return map;
                    }
                });
                return nameCountMapTemp;
            }
        });

        final Map<String, Object> params1 = Maps.newHashMap();
        final StringBuffer sql1 = new StringBuffer();
        // contacts_name is grouped and read back under the contactsName alias.
        sql1.append("select contacts_name as contactsName, count(id) as count ")
                .append(" from student where");
        sql1.append(" contacts_name in(:names ) and is_del=" + DeleteStatus.NORMAL.getValue());
        sql1.append(" group by contactsName");

        MapBatchQueryTemplate<String, String, Integer> query1 = new MapBatchQueryTemplate<String, String, Integer>();
        Map<String, Integer> nameCountMap1 = query1.batchQuery(names, new BatchQueryCallback<String, Map<String, Integer>>() {
            @Override
            public Map<String, Integer> doQuery(Collection<String> querySet) {
                params1.put("names", querySet);
                Map<String, Integer> nameCountMapTemp = ClueDaoImpl.this.getNamedJdbcTemplate().query(sql1.toString(), params1, new ResultSetExtractor<Map<String, Integer>>() {
                    @Override
                    public Map<String, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        while (rs.next()) {
                            map.put(rs.getString("contactsName"), rs.getInt("count"));
                        }
                        return map;
                    }
                });
                return nameCountMapTemp;
            }
        });

        final Map<String, Object> params2 = Maps.newHashMap();
        final StringBuffer sql2 = new StringBuffer();
        // contacts2_name is grouped and read back under the contacts2Name alias.
        sql2.append("select contacts2_name as contacts2Name, count(id) as count ")
                .append(" from student where");
        sql2.append(" contacts2_name in(:names ) and is_del=" + DeleteStatus.NORMAL.getValue());
        sql2.append(" group by contacts2Name");

        MapBatchQueryTemplate<String, String, Integer> query2 = new MapBatchQueryTemplate<String, String, Integer>();
        Map<String, Integer> nameCountMap2 = query2.batchQuery(names, new BatchQueryCallback<String, Map<String, Integer>>() {
            @Override
            public Map<String, Integer> doQuery(Collection<String> querySet) {
                params2.put("names", querySet);
                Map<String, Integer> nameCountMapTemp = ClueDaoImpl.this.getNamedJdbcTemplate().query(sql2.toString(), params2, new ResultSetExtractor<Map<String, Integer>>() {
                    @Override
                    public Map<String, Integer> extractData(ResultSet rs) throws SQLException, DataAccessException {
                        Map<String, Integer> map = new HashMap<String, Integer>();
                        while (rs.next()) {
                            map.put(rs.getString("contacts2Name"), rs.getInt("count"));
                        }
                        return map;
                    }
                });
                return nameCountMapTemp;
            }
        });
        // Names with no row keep their 0. For example, a name found once as name and once as
        // contacts2_name maps to 2.
        Map<String, Integer> nameCountMap = Maps.newHashMap();

        for (String name : names) {
            nameCountMap.put(name, 0);
        }

        // Same null-guarded summing as getCountByMobiles. A name absent from all three maps keeps
        // the 0 set just above.
        for (String name : names) {
            if (nameCountMap0.get(name) != null) {
                nameCountMap.put(name, nameCountMap.get(name) + nameCountMap0.get(name));
            }
            if (nameCountMap1.get(name) != null) {
                nameCountMap.put(name, nameCountMap.get(name) + nameCountMap1.get(name));
            }
            if (nameCountMap2.get(name) != null) {
                nameCountMap.put(name, nameCountMap.get(name) + nameCountMap2.get(name));
            }
        }
        return nameCountMap;
    }

    /**
     * Looks up one clue by primary key, but only while it is live and in TMK or CLUE status. A row
     * in another status or marked deleted is not found by this lookup, so callers cannot use it to
     * read archived rows.
     */
    @Override
    public Student getClueById(long id) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.eq("id", id);
        builder.in("status", Sets.newHashSet(ClueStatus.TMK.getStatus(), ClueStatus.CLUE.getStatus()));
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return uniqueResult(builder);

    }

    /**
     * Returns every live clue of the given status and type whose name matches, unpaged and with no
     * owner filter. The like call passes no MatchMode, so matching follows the builder's default
     * rather than the ANYWHERE used by the one-argument overload. A null oceanClueType leaves that
     * column unfiltered.
     */
    @Override
    public List<Student> getfuzzyByName(int clueStatus, int clueType, Integer oceanClueType, String name) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.eq("status", clueStatus);
        builder.eq("clueType", clueType);
        if (oceanClueType != null) {
            builder.eq("oceanClueType", oceanClueType);
        }
        builder.like("name", name);
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.desc("createTime");
        return queryList(builder);
    }

    /**
     * Searches live TMK and CLUE clues by name substring, newest first, and returns one page only.
     */
    @Override
    public List<Student> getfuzzyByName(String name) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        // A fresh PageDto, so this list is capped by whatever paging PageDto starts with. A blank
        // name applies no name filter.
        PageDto page = new PageDto();
        if (StringUtils.isNotBlank(name)) {
            builder.like("name", name, MatchMode.ANYWHERE);
        }
        builder.in("status", Sets.newHashSet(ClueStatus.TMK.getStatus(), ClueStatus.CLUE.getStatus()));
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.setPage(page);
        builder.desc("createTime");
        return queryList(builder);
    }

    /**
     * Fetches full rows for duplicate review: every live clue holding any given number in any of
     * its three mobile columns, in any status, newest first and unpaged. Unlike getCountByMobiles
     * this is one query with no batching, so the whole collection goes into each of the three in()
     * lists.
     */
    @Override
    public List<Student> getRepeatCluesByMobiles(Collection<String> mobiles) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.add(Expressions.or(
                Expressions.in("mobile", mobiles),
                Expressions.in("contactsMobile", mobiles),
                Expressions.in("contacts2Mobile", mobiles)));
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.desc("createTime");
        return queryList(builder);
    }

    /**
     * The name counterpart of getRepeatCluesByMobiles, matching the collection against name,
     * contactsName and contacts2Name in one query.
     */
    @Override
    public List<Student> getRepeatCluesByNames(Collection<String> names) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.add(Expressions.or(
                Expressions.in("name", names),
                Expressions.in("contactsName", names),
                Expressions.in("contacts2Name", names)));
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.desc("createTime");
        return queryList(builder);
    }

    /**
     * Counts how many of the given ids are live clues in the requested status and type. For
     * example, ids {1, 2, 3} with clueStatus null, where row 3 is in some other status, gives 2.
     */
    @Override
    public int getClueCountByIds(Collection<Long> ids, Integer clueStatus, Integer clueType) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.in("id", ids);
        // A null clueStatus means TMK or CLUE. A null clueType means any type.
        if (clueStatus == null) {
            builder.in("status", Sets.newHashSet(ClueStatus.TMK.getStatus(), ClueStatus.CLUE.getStatus()));
        } else {
            builder.eq("status", clueStatus);
        }
        if (clueType != null) {
            builder.eq("clueType", clueType);
        }
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        // count("id") turns the select into a single count, read back as one Integer.
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        // A null count from the query is reported as 0.
        return count == null ? 0 : count;
    }

    /**
     * Private CLUE clues that an adviser has been given but nobody has followed yet. Unpaged. The
     * allocation methods that write a null last_follow_time put rows back into this set.
     */
    @Override
    public List<Student> getNotFollowPrivateClues() {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.eq("status", ClueStatus.CLUE.getStatus());
        builder.eq("clueType", ClueType.PRIVATE.getType());
        builder.isNull("lastFollowTime");
        builder.isNotNull("adviserAllocateTime");
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        return queryList(builder);
    }

    /**
     * One page of live private clues in CLUE or TMK status. getHasFollowPrivateCluesCount applies
     * the same three conditions, so a caller can size its page loop from that count.
     */
    @Override
    public List<Student> getHasFollowPrivateClues(PageDto pageDto) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.in("status", Sets.newHashSet(ClueStatus.CLUE.getStatus(), ClueStatus.TMK.getStatus()));
        builder.eq("clueType", ClueType.PRIVATE.getType());
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        // A fixed order, so that the pages of one run do not overlap.
        builder.asc("id");
        builder.setPage(pageDto);
        return queryList(builder);
    }

    /**
     * Same conditions as getHasFollowPrivateClues, without paging or ordering.
     * NumberUtils.INTEGER_ZERO is returned when the query yields null.
     */
    @Override
    public int getHasFollowPrivateCluesCount() {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.in("status", Sets.newHashSet(ClueStatus.CLUE.getStatus(), ClueStatus.TMK.getStatus()));
        builder.eq("clueType", ClueType.PRIVATE.getType());
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? NumberUtils.INTEGER_ZERO : count;
    }

    /**
     * Counts the ids that are live CLUE clues in the ocean pool with the claim ocean type. For
     * example, ids {4, 5, 6} where only 5 and 6 qualify gives 2, which a caller can compare with
     * the size of ids.
     */
    @Override
    public int getClaimClueCountByIds(Collection<Long> ids) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.in("id", ids);
        builder.eq("status", ClueStatus.CLUE.getStatus());
        builder.eq("clueType", ClueType.OCEAN.getType());
        builder.eq("oceanClueType", OceanClueType.CLAIM.getType());
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * The TMK-status twin of getClaimClueCountByIds. Only the status value differs.
     */
    @Override
    public int getClaimTMKCountByIds(Collection<Long> ids) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.in("id", ids);
        builder.eq("status", ClueStatus.TMK.getStatus());
        builder.eq("clueType", ClueType.OCEAN.getType());
        builder.eq("oceanClueType", OceanClueType.CLAIM.getType());
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * Like getClaimClueCountByIds, but for ocean clues in the allocating ocean type.
     */
    @Override
    public int getAllocationClueCountByIds(Collection<Long> ids) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.in("id", ids);
        builder.eq("status", ClueStatus.CLUE.getStatus());
        builder.eq("clueType", ClueType.OCEAN.getType());
        builder.eq("oceanClueType", OceanClueType.ALLOCATING.getType());
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * Counts the ids that are live private clues in CLUE status, with no ocean type involved.
     */
    @Override
    public int getReturnToTmkCountByIds(Collection<Long> ids) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        builder.in("id", ids);
        builder.eq("status", ClueStatus.CLUE.getStatus());
        builder.eq("clueType", ClueType.PRIVATE.getType());
        builder.eq("isDel", DeleteStatus.NORMAL.getValue());
        builder.count("id");
        Integer count = queryForObject(builder, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * Assigns the TMK and stamps the TMK allocation time on every listed row, whatever its status,
     * type or delete flag. Nothing else changes, so clue_type and any adviser stay as they were.
     * The row count returned by update is discarded.
     */
    @Override
    public void allocationTmkClue(Collection<Long> ids, Long tmkId) {
        // An empty or null ids collection is rejected with IllegalArgumentException before any SQL
        // is built.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        // tmkId != 0 unboxes the Long, so the null test must come first. 0 is refused because the
        // reset methods write 0 to mean no TMK.
        Preconditions.checkArgument(tmkId != null && tmkId != 0, "tmkId is null");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set tmk_id=:tmkId, tmk_allocate_time=:tmkAllocateTime, update_time =:updateTime")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("tmkId", tmkId);
        // The allocation time and update time are separate Date objects and may differ by a
        // millisecond.
        params.put("tmkAllocateTime", new Date());
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Hands the rows to an adviser and stamps the adviser allocation time. tmk_id, status and
     * clue_type are left alone.
     */
    @Override
    public void allocationCCClueToAdviser(Collection<Long> ids, Long adviserId) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        Preconditions.checkArgument(adviserId != null && adviserId != 0, "adviserId is null");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set adviser_id=:adviserId, adviser_allocate_time=:adviserAllocateTime, last_follow_time=:lastFollowTime, update_time =:updateTime")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("adviserId", adviserId);
        params.put("adviserAllocateTime", new Date());
        // Writing null here clears any earlier follow-up. The clue then matches
        // getNotFollowPrivateClues (null lastFollowTime with adviserAllocateTime set) until
        // someone follows it again.
        params.put("lastFollowTime", null);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Only market_id and update_time change. No allocation time is kept for the market owner.
     */
    @Override
    public void allocationCCClueToMarket(Collection<Long> ids, Long marketId) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        Preconditions.checkArgument(marketId != null && marketId != 0, "marketId is null");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set market_id=:marketId, update_time =:updateTime")
                .append(" where id in(:ids)");

        Map<String, Object> params = Maps.newHashMap();
        params.put("marketId", marketId);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Writes the same three columns as allocationTmkClue: TMK id, TMK allocation time and update
     * time. Status and adviser are untouched.
     */
    @Override
    public void allocationCCClueToTmk(Collection<Long> ids, Long tmkId) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        Preconditions.checkArgument(tmkId != null && tmkId != 0, "tmkId is null");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set tmk_id=:tmkId, tmk_allocate_time=:tmkAllocateTime, update_time =:updateTime")
                .append(" where id in(:ids)");

        Map<String, Object> params = Maps.newHashMap();
        params.put("tmkId", tmkId);
        params.put("tmkAllocateTime", new Date());
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Marks the rows INVALID with a reason and keeps every owner column. The TMK and CC variants
     * below also clear one owner.
     */
    @Override
    public void setInvalidClue(Collection<Long> ids, String invalidReason) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set clue_type=:clueType, invalid_reason=:invalidReason, update_time =:updateTime")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("clueType", ClueType.INVALID.getType());
        // invalidReason is bound as given, so a null reason writes NULL.
        params.put("invalidReason", invalidReason);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Invalidates the rows and also releases the TMK: tmk_id becomes 0 and tmk_allocate_time null.
     * A date-ranged getAllocateClueCountOfTmk then no longer counts these rows, since the SQL
     * between does not match a null time.
     */
    @Override
    public void setTmkClueInvalidClue(Collection<Long> ids, String invalidReason) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set clue_type=:clueType, invalid_reason=:invalidReason, update_time =:updateTime, tmk_id=0, tmk_allocate_time=null")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("clueType", ClueType.INVALID.getType());
        params.put("invalidReason", invalidReason);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * The adviser counterpart of setTmkClueInvalidClue. With adviser_id 0, getPetitionedClueList,
     * which needs adviserId above 0, no longer lists these rows.
     */
    @Override
    public void setCCClueInvalidClue(Collection<Long> ids, String invalidReason) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set clue_type=:clueType, invalid_reason=:invalidReason, update_time =:updateTime, adviser_id=0, adviser_allocate_time=null")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("clueType", ClueType.INVALID.getType());
        params.put("invalidReason", invalidReason);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Revives rows as PRIVATE, clears invalid_reason and assigns them to the given TMK with a
     * fresh allocation time. Status and the adviser columns stay as they were.
     */
    @Override
    public void setValidTmkClue(Collection<Long> ids, Long userId) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        Preconditions.checkArgument(userId != null && userId != 0, "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set clue_type=:clueType, tmk_id=:tmkId, tmk_allocate_time=:tmkAllocateTime, invalid_reason=:invalidReason, update_time =:updateTime")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("clueType", ClueType.PRIVATE.getType());
        params.put("invalidReason", null);
        params.put("tmkId", userId);
        params.put("tmkAllocateTime", new Date());
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Revives rows as PRIVATE under an adviser. last_follow_time is nulled as in
     * allocationCCClueToAdviser, so the rows count as not yet followed.
     */
    @Override
    public void setValidCCClueToAdviser(Collection<Long> ids, Long userId) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        Preconditions.checkArgument(userId != null && userId != 0, "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set clue_type=:clueType, adviser_id=:adviserId, adviser_allocate_time=:adviserAllocateTime, last_follow_time=:lastFollowTime, invalid_reason=:invalidReason, update_time =:updateTime")
                .append(" where id in(:ids)");

        Map<String, Object> params = Maps.newHashMap();
        params.put("clueType", ClueType.PRIVATE.getType());
        params.put("invalidReason", null);
        params.put("adviserId", userId);
        params.put("adviserAllocateTime", new Date());
        params.put("lastFollowTime", null);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Revives rows and moves them back to TMK status under userId, wiping the adviser side: id 0,
     * and allocation and follow times null. Unlike claimCCClueToTmk, it also clears
     * invalid_reason.
     */
    @Override
    public void setValidCCClueToTmk(Collection<Long> ids, Long userId) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        Preconditions.checkArgument(userId != null && userId != 0, "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set clue_type=:clueType, tmk_id=:tmkId, adviser_id=:adviserId, tmk_allocate_time=:tmkAllocateTime, last_follow_time=:lastFollowTime, adviser_allocate_time=:adviserAllocateTime, status=:status, invalid_reason=:invalidReason, update_time =:updateTime")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("clueType", ClueType.PRIVATE.getType());
        params.put("status", ClueStatus.TMK.getStatus());
        params.put("tmkId", userId);
        params.put("tmkAllocateTime", new Date());
        params.put("invalidReason", null);
        // The integer 0, not null, marks no adviser, the same value the other reset methods write.
        params.put("adviserId", 0);
        params.put("lastFollowTime", null);
        params.put("adviserAllocateTime", null);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Makes the same status, type and owner changes as setValidCCClueToTmk, but invalid_reason is
     * not written, so any stored reason stays.
     */
    @Override
    public void claimCCClueToTmk(Collection<Long> ids, Long tmkId) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        Preconditions.checkArgument(tmkId != null && tmkId != 0, "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set clue_type=:clueType, tmk_id=:tmkId, adviser_id=:adviserId, adviser_allocate_time=:adviserAllocateTime, last_follow_time=:lastFollowTime, status=:status, tmk_allocate_time=:tmkAllocateTime, update_time =:updateTime")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("clueType", ClueType.PRIVATE.getType());
        params.put("status", ClueStatus.TMK.getStatus());
        params.put("tmkId", tmkId);
        params.put("tmkAllocateTime", new Date());
        params.put("adviserId", 0);
        params.put("adviserAllocateTime", null);
        params.put("lastFollowTime", null);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Makes the rows PRIVATE under the adviser without touching status or tmk_id. The follow time
     * is reset to null.
     */
    @Override
    public void claimCCClueToAdviser(Collection<Long> ids, Long adviserId) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        Preconditions.checkArgument(adviserId != null && adviserId != 0, "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set clue_type=:clueType, adviser_id=:adviserId, adviser_allocate_time=:adviserAllocateTime, last_follow_time=:lastFollowTime, update_time =:updateTime")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("clueType", ClueType.PRIVATE.getType());
        params.put("adviserId", adviserId);
        params.put("adviserAllocateTime", new Date());
        params.put("lastFollowTime", null);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }

    /**
     * Makes rows PRIVATE under the TMK and resets last_follow_time, while status and adviser_id
     * stay as they were.
     */
    @Override
    public void allocationClueToTMK(Collection<Long> ids, Long tmkId) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        Preconditions.checkArgument(tmkId != null && tmkId != 0, "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set clue_type=:clueType, tmk_id=:tmkId, tmk_allocate_time=:tmkAllocateTime, last_follow_time=:lastFollowTime, update_time =:updateTime")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("clueType", ClueType.PRIVATE.getType());
        params.put("tmkId", tmkId);
        params.put("tmkAllocateTime", new Date());
        params.put("lastFollowTime", null);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }


    /**
     * Sends rows back to TMK status. The adviser is removed and tmk_allocate_time is restamped,
     * but tmk_id is not written, so each row keeps the TMK it already had. clue_type is left
     * unchanged.
     */
    @Override
    public void returnToTmk(Collection<Long> ids) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(ids), "ids is empty");
        StringBuilder sql = new StringBuilder();
        sql.append("update student")
                .append(" set status=:clueStatus, adviser_id=:adviserId, is_fromtmk=:isFromtmk, adviser_allocate_time=:adviserAllocateTime, last_follow_time=:lastFollowTime, tmk_allocate_time=:tmkAllocateTime, update_time =:updateTime")
                .append(" where id in(:ids)");
        Map<String, Object> params = Maps.newHashMap();
        params.put("clueStatus", ClueStatus.TMK.getStatus());
        params.put("tmkAllocateTime", new Date());
        // The is_fromtmk flag is reset to NO on return.
        params.put("isFromtmk", FromTmkStatus.NO.getValue());
        params.put("adviserId", 0);
        params.put("adviserAllocateTime", null);
        params.put("lastFollowTime", null);
        params.put("updateTime", new Date());
        params.put("ids", ids);
        getNamedJdbcTemplate().update(sql.toString(), params);
    }


    /**
     * Counts live TMK or CLUE clues linked to one user in any of the three owner roles.
     */
    @Override
    public long getClueCountByUserId(long userId) {
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        // The OR is evaluated per row, so a clue where the user is both TMK and creator is counted
        // once.
        builder.add(Expressions.or(
                Expressions.eq("tmkId", userId),
                Expressions.eq("adviserId", userId),
                Expressions.eq("creatorId", userId)));
        // Only live clues in TMK or CLUE status count.
        builder.in("status", Sets.newHashSet(ClueStatus.TMK.getStatus(), ClueStatus.CLUE.getStatus()));
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        builder.count("id");
        // Read as Long to match the long return type. A null result becomes 0.
        Long count = queryForObject(builder, Long.class);
        return count == null ? NumberUtils.LONG_ZERO : count;
    }

    /**
     * Builds a per-adviser count of live clues whose adviser allocation time falls in the range,
     * for the given advisers or for all of them.
     */
    @Override
    public Map<Long, Integer> getAllocateClueCountOfCC(Collection<Long> adviserIds, Long startTime, Long endTime) {
        Map<Long, Integer> result = Maps.newHashMap();
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        // Unlike the list queries, both bounds are always widened to whole days. For example,
        // 14:00 on one day to 09:00 two days later covers all three days. If either bound is null,
        // no date filter is applied.
        if (startTime != null && endTime != null) {
            Date start = new Date(startTime);
            Date end = new Date(endTime);
            start = DateUtil.getStartOfDay(start);
            end = DateUtil.getEndOfDay(end);
            builder.between("adviserAllocateTime", start, end);
        }
        // An empty or null id collection applies no adviser filter, so every adviserId group is
        // returned.
        if (CollectionUtils.isNotEmpty(adviserIds)) {
            builder.in("adviserId", adviserIds);
        }
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        // Grouping by adviserId with a count yields one row per adviser. Without an adviser
        // filter, rows whose adviser_id is 0 form a group of their own.
        builder.group("adviserId");
        builder.count("id");
        // Only advisers with at least one matching clue get an entry. Callers must treat a missing
        // key as 0. count("id") comes back under the CNT_id column.
        List<Map<String, Object>> dataList = query2ListMap(builder);
        if (CollectionUtils.isNotEmpty(dataList)) {
            // Each grouped row becomes one map entry. For example, matching rows with advisers 5,
            // 5 and 9 give {5=2, 9=1}.
            for (Map<String, Object> data : dataList) {
                // Both values are read through Number, so the code does not depend on which
                // numeric type the driver returns.
                Long adviserId = ((Number) data.get("adviserId")).longValue();
                Integer clueCount = ((Number) data.get("CNT_id")).intValue();
                result.put(adviserId, clueCount);
            }
        }
        return result;
    }

    /**
     * Builds a per-TMK count of live clues whose TMK allocation time falls in the range. It works
     * the same way as getAllocateClueCountOfCC, but groups on tmkId.
     */
    @Override
    public Map<Long, Integer> getAllocateClueCountOfTmk(Collection<Long> tmkIds, Long startTime, Long endTime) {
        Map<Long, Integer> result = Maps.newHashMap();
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        // Whole-day widening of both bounds, as in getAllocateClueCountOfCC, here on
        // tmkAllocateTime.
        if (startTime != null && endTime != null) {
            Date start = new Date(startTime);
            Date end = new Date(endTime);
            start = DateUtil.getStartOfDay(start);
            end = DateUtil.getEndOfDay(end);
            builder.between("tmkAllocateTime", start, end);
        }
        if (CollectionUtils.isNotEmpty(tmkIds)) {
            builder.in("tmkId", tmkIds);
        }
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        builder.group("tmkId");
        builder.count("id");
        // Keyed by tmkId. TMKs with no matching clue are absent, not 0.
        List<Map<String, Object>> dataList = query2ListMap(builder);
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (Map<String, Object> data : dataList) {
                Long tmkId = ((Number) data.get("tmkId")).longValue();
                Integer clueCount = ((Number) data.get("CNT_id")).intValue();
                result.put(tmkId, clueCount);
            }
        }
        return result;
    }

    /**
     * Builds a per-market count of live clues created in the range, grouped on marketId.
     */
    @Override
    public Map<Long, Integer> getCollectClueCountOfMarket(Collection<Long> marketIds, Long startTime, Long endTime) {
        Map<Long, Integer> result = Maps.newHashMap();
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        // Whole-day widening on createTime, so this counts clues collected in the range per
        // market.
        if (startTime != null && endTime != null) {
            Date start = new Date(startTime);
            Date end = new Date(endTime);
            start = DateUtil.getStartOfDay(start);
            end = DateUtil.getEndOfDay(end);
            builder.between("createTime", start, end);
        }
        if (CollectionUtils.isNotEmpty(marketIds)) {
            builder.in("marketId", marketIds);
        }
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        builder.group("marketId");
        builder.count("id");
        // Keyed by marketId. Markets with no clue in the range are absent.
        List<Map<String, Object>> dataList = query2ListMap(builder);
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (Map<String, Object> data : dataList) {
                Long marketId = ((Number) data.get("marketId")).longValue();
                Integer clueCount = ((Number) data.get("CNT_id")).intValue();
                result.put(marketId, clueCount);
            }
        }
        return result;
    }

    /**
     * Builds a per-assistant count of live clues created in the range. Both bounds are widened to
     * whole days on createTime, as in getCollectClueCountOfMarket.
     */
    @Override
    public Map<Long, Integer> getClueCountOfAssistant(Collection<Long> assistantIds, Long startTime, Long endTime) {
        Map<Long, Integer> result = Maps.newHashMap();
        SingleSqlBuilder<Student> builder = this.createSqlBuilder();
        if (startTime != null && endTime != null) {
            Date start = new Date(startTime);
            Date end = new Date(endTime);
            start = DateUtil.getStartOfDay(start);
            end = DateUtil.getEndOfDay(end);
            builder.between("createTime", start, end);
        }
        // Empty or null ids mean no assistant filter, so all assistantId groups are counted.
        if (CollectionUtils.isNotEmpty(assistantIds)) {
            builder.in("assistantId", assistantIds);
        }
        builder.eq("isDel", UserStatus.NORMAL.getStatus());
        builder.group("assistantId");
        builder.count("id");
        // Keyed by assistantId from the grouped rows, read via the CNT_id count column. Assistants
        // with no clue are absent.
        List<Map<String, Object>> dataList = query2ListMap(builder);
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (Map<String, Object> data : dataList) {
                Long assistantId = ((Number) data.get("assistantId")).longValue();
                Integer clueCount = ((Number) data.get("CNT_id")).intValue();
                result.put(assistantId, clueCount);
            }
        }
        return result;
    }

}
