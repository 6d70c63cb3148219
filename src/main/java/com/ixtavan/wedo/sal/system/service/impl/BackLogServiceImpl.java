/*
 * Implements backlog items for the logged-in user, who is read from LoginUtil on each call. A
 * backlog is one BackLog row plus link rows in backLogUserListDao: type 0 rows hold staff
 * participants, and the charger and creator are added to that set on every save, while type 1 rows
 * hold related students. Listing finds backlog ids through the chosen charger's type 0 links,
 * loads the backlogs in the time window, and attaches a related student's clue data. Saving writes
 * the backlog first so that its generated id can go on the link rows, and editing or deleting
 * removes the old link rows by backLogId. Edit, delete, and a mark that changes the status all
 * require the current user to be the creator or the charger.
 */
package com.ixtavan.wedo.sal.system.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.wedo.common.enums.BackLogNotify;
import com.ixtavan.wedo.common.enums.BackLogStatus;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameAndMobileDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.BackLogDao;
import com.ixtavan.wedo.dal.system.dao.BackLogUserListDao;
import com.ixtavan.wedo.dal.system.po.BackLog;
import com.ixtavan.wedo.dal.system.po.BackLogUserList;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.system.dto.BackLogAddReq;
import com.ixtavan.wedo.sal.system.dto.BackLogListResp;
import com.ixtavan.wedo.sal.system.dto.BacklogDetailDto;
import com.ixtavan.wedo.sal.system.service.BackLogService;
import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BackLogServiceImpl implements BackLogService {
    private static final Logger log = LoggerFactory.getLogger(BackLogServiceImpl.class);
    @Autowired
    private BackLogDao backLogDao;
    @Autowired
    private BackLogUserListDao backLogUserListDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private StudentDao studentDao;

    @Override
    public List<BackLogListResp> searhBackLogList(Long chargerId, Date startTime, Date endTime) {
        Set<Long> userIds = Sets.newHashSet();
        BaseLoginUser currentUser = LoginUtil.getCurrentUser();
        // A null charger means the current user. Any other charger must be among the ids from the
        // current user's subordinate list, else the call fails with a business error before
        // anything is loaded.
        if(chargerId == null || chargerId.equals(currentUser.getUserId())){
           userIds.add(currentUser.getUserId());
        }else if(this.getSubordinateUser(currentUser.getUserId()).contains(chargerId)){
            userIds.add(chargerId);
        }else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"无权查看该负责人的待办事项");
        }
        // Backlogs are found through the user's participant (type 0) link rows, so an item shows
        // up for anyone who joins it, not only its charger; with no such rows the result is an
        // empty list.
        Set<Long> backLogIds = this.getBackLogIds(userIds);
        List<BackLogListResp> result = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(backLogIds)){
            List<BackLog> backLogs = this.getBackLogByIds(backLogIds,startTime,endTime);
            if(CollectionUtils.isNotEmpty(backLogs)){
                BackLogListResp item = null;
                // Related-student rows (type 1, student role) are fetched for every candidate id,
                // including ones the time window later drops; the extras are harmless because
                // lookups go by backlog id.
                List<BackLogUserList> relateUsers = backLogUserListDao.getBackLogByBids(backLogIds,Integer.valueOf(1),UserRole.STUDENT.getRole());
                // key : backLogId, value : student
                Map<Long,Student> studentCache = getAndCacheStudents(relateUsers);

                for(BackLog backLog:backLogs){
                    item = BackLogListResp.convertToDto(backLog);
                    // A backlog with no related student, or whose student row no longer exists,
                    // gets no student id or clue fields set here.
                    Student student = studentCache.get(backLog.getId());
                    if(student != null){
                        item.setStudentId(student.getId());
                        item.setClueStatus(student.getStatus());
                        item.setClueType(student.getClueType());
                    }
                    result.add(item);
                }
            }
        }
        return result;
    }
    /**
     * Maps backlog id to its related student. It loads the full student rows once for all link
     * rows, then re-keys them by backlog id; if one backlog has several related students, the last
     * link row wins, and a student missing from the table maps to null.
     */
    Map<Long,Student> getAndCacheStudents(List<BackLogUserList> relateUsers){
        Map<Long,Student> cache = Maps.newHashMap();
        Set<Long> studentIds = BaseUtils.getPropertiesList(relateUsers,"userId");
        if(CollectionUtils.isNotEmpty(studentIds)){
            List<Student> students = studentDao.getByIds(studentIds);
            //key : studentId, value : student
            Map<Long,Student> studentCache = BaseUtils.listToMap(students,"id");
            for(BackLogUserList backLogUserList : relateUsers){
                cache.put(backLogUserList.getBackLogId(),studentCache.get(backLogUserList.getUserId()));
            }
        }
        return cache;
    }

    List<BackLog> getBackLogByIds(Collection<Long> backLogIds,Date startTime,Date endTime){
        return backLogDao.getNoticeBackLogList(backLogIds,startTime,endTime);
    }

    /**
     * Collects the distinct backlog ids from the given users' participant (type 0) link rows;
     * returns an empty set when there are none.
     */
    Set<Long> getBackLogIds(Collection<Long> userIds){
        Set<Long> backLogIds = Sets.newHashSet();
        // bType : 0
        List<BackLogUserList> backLogUserList = backLogUserListDao.getBackLogByUserIds(userIds,0);
        if(CollectionUtils.isNotEmpty(backLogUserList)){
            backLogIds = BaseUtils.getPropertiesList(backLogUserList,"backLogId");
        }
        return backLogIds;
    }

    /**
     * Ids of the users that getSubordinateList returns for the supervisor, called with null as its
     * second argument; empty set if none. It is used both to allow viewing another charger's list
     * and to widen read access in getBackLogDetail.
     */
    private Set<Long> getSubordinateUser(Long supervisor){
        Set<Long> userIds = Sets.newHashSet();
        List<User> users = userDao.getSubordinateList(supervisor,null);
        if(CollectionUtils.isNotEmpty(users)){
            userIds = BaseUtils.getPropertiesList(users,"id");
        }
        return userIds;
    }

    /**
     * Rolls back on any exception, so a failure while saving the link rows also undoes the new or
     * edited backlog row.
     */
    @Transactional(rollbackFor=Exception.class)
    @Override
    public void saveOrUpdate(BackLogAddReq params) {
        Long backLogId = params.getId();
        BaseLoginUser creator = LoginUtil.getCurrentUser();
        // A null, zero or negative id means a new backlog; e.g. id 0 goes to add, id 17 to edit.
        if(backLogId == null || backLogId <= 0){
            // add
            this.add(params,creator);
        } else {
            //edit
            this.edit(params,creator);
        }
    }

    /**
     * Creates the backlog with origin 0 and the charger stored as userId; expiry and notice times
     * arrive as epoch milliseconds.
     */
    void add(BackLogAddReq params, BaseLoginUser creator){
        Date now = new Date();
        BackLog backLog = new BackLog();
        backLog.setContent(params.getContent());
        backLog.setCreateTime(now);
        backLog.setCreatorId(creator.getUserId());
        backLog.setCreatorName(creator.getUserName());
        backLog.setExpireTime(new Date(params.getExpireTime()));
        // With notice type NOT, the request's notice time is ignored and the expiry time is used
        // instead.
        if(params.getNoticeType() == BackLogNotify.NOT.getType()){
            backLog.setNoticeTime(new Date(params.getExpireTime()));
        } else {
            backLog.setNoticeTime(new Date(params.getNoticeTime()));
        }
        backLog.setNoticeType(params.getNoticeType());
        backLog.setOrigin(0);
        backLog.setPriorityType(params.getPriorityType());
        // Status is derived from expiry: an expiry later than now gives UNSUCC, otherwise SUCC;
        // e.g. an item created with yesterday's expiry is stored as SUCC at once.
        backLog.setStatus(backLog.getExpireTime().after(now)?BackLogStatus.UNSUCC.getStatus():BackLogStatus.SUCC.getStatus());
        backLog.setTitle(params.getTitle());
        backLog.setUpdateTime(now);
        backLog.setUserId(params.getChargerId());
        backLogDao.save(backLog);
        // 保存完成后获取id
        params.setId(backLog.getId());
        this.addBackLogUserList(params,creator);
    }

    /**
     * An unknown id is silently ignored. Status is not recomputed from the new expiry here, unlike
     * add, and creatorId and createTime are kept.
     */
    void edit(BackLogAddReq params,BaseLoginUser creator){
        Long backLogId = params.getId();
        BackLog backLog = backLogDao.getById(backLogId);
        if(backLog != null){
            this.editBefore(backLog, creator.getUserId());
            backLog.setContent(params.getContent());
            backLog.setExpireTime(new Date(params.getExpireTime()));
            if(params.getNoticeType() == BackLogNotify.NOT.getType()){
                backLog.setNoticeTime(new Date(params.getExpireTime()));
            } else {
                backLog.setNoticeTime(new Date(params.getNoticeTime()));
            }
            backLog.setNoticeType(params.getNoticeType());
            backLog.setPriorityType(params.getPriorityType());
            backLog.setTitle(params.getTitle());
            backLog.setUpdateTime(new Date());
            backLog.setUserId(params.getChargerId());
            // 修改
            backLogDao.update(backLog);
            // All link rows of both types are replaced, so related students must be sent again on
            // every edit or they are dropped.
            Map<String,Object> condition = Maps.newHashMap();
            condition.put("backLogId",backLogId);
            // 删除旧的backLogUserList
            backLogUserListDao.delByCondition(condition);
            //添加新的BackLogUserList
            this.addBackLogUserList(params,creator);
        }

    }

    /**
     * Shared by edit, mark and delete: the action is allowed only if the current user is the
     * backlog's creator or its charger (userId), otherwise it throws a business error.
     */
    void editBefore(BackLog backLog,Long currentUserId){
        log.info("editBefore.backLog:{}, currentUserId:{}, params:{}",backLog,currentUserId,
                backLog.getCreatorId() != currentUserId && backLog.getUserId() != currentUserId.longValue());
        if(backLog.getCreatorId().longValue() != currentUserId.longValue() && backLog.getUserId() != currentUserId.longValue()){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"只有待办事项的创建人或者负责人才能执行该操作");
        }
    }

    /**
     * Builds participant rows from joinUsers plus the charger and creator, and related-student
     * rows from relateUsers, then saves them in one batch. Needs params.getId() to be set already.
     */
    void addBackLogUserList(BackLogAddReq params,BaseLoginUser creator){
        List<BackLogUserList> userList = Lists.newArrayList();
        // 添加参与人
        if(CollectionUtils.isNotEmpty(params.getJoinUsers())){
            // Adds the charger into the caller's own joinUsers set, so that set must be
            // modifiable; a null or empty set is replaced by a new one holding only the charger.
            params.getJoinUsers().add(params.getChargerId());
        }else{
            Set<Long> userIds = Sets.newHashSet(params.getChargerId());
            params.setJoinUsers(userIds);
        }
        // 创建者肯定也参与
        if(!params.getJoinUsers().contains(creator.getUserId())){
            params.getJoinUsers().add(creator.getUserId());
        }
        if(CollectionUtils.isNotEmpty(params.getJoinUsers())){
            Collection<BackLogUserList> joinUsers = this.getBackLogUserList(params.getId(),params.getJoinUsers(),0,UserRole.STAFF.getRole());
            userList.addAll(joinUsers);
        }
        // 添加相关人
        if(params.getRelateUsers() != null){
            // relateUsers is copied into a set, so duplicate student ids give one row.
            Collection<BackLogUserList> relateUsers = this.getBackLogUserList(params.getId(), Sets.newHashSet(params.getRelateUsers()),1,UserRole.STUDENT.getRole());
            userList.addAll(relateUsers);
        }
        if(CollectionUtils.isNotEmpty(userList)){
            backLogUserListDao.saveAll(userList);
        }
    }

    /**
     * Turns ids into link rows carrying a name. Type 0 looks the ids up as users, type 1 as
     * students, and any other type yields no rows; ids are de-duplicated first.
     */
    Collection<BackLogUserList> getBackLogUserList(Long backLogId,Collection<Long> users,int type,int userRole){
        Collection<BackLogUserList> result = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(users)){
            Map<Long,?> cache = Maps.newHashMap();
            // 用户
            if(type == 0) {
                cache = getAndCacheUser(users);
            } else if(type == 1){
                // 学生
                cache = getAndCacheStudent(users);
            }
            BackLogUserList subItem = null;
            //key : userId
            Set<Long> ids = Sets.newHashSet();
            ids.addAll(users);
            for(Long userId:ids){
                // Only ids found in the cache produce a row, so an id with no user or student
                // record is left out without error.
                if(cache.containsKey(userId)){
                    String name = "";
                    if (type == 0) {
                        name = ((User) cache.get(userId)).getName();
                    } else if (type == 1) {
                        name = ((Student) cache.get(userId)).getName();
                    }
                    subItem = new BackLogUserList(backLogId,userId,name);
                    subItem.setType(type);
                    subItem.setUserRole(userRole);
                    result.add(subItem);
                }
            }
        }
        return result;
    }
    @Override
    public void mark(Long id, int status) {
        BackLog backLog = backLogDao.getById(id);
        if(backLog != null){
            if(backLog.getStatus() != status){
                BaseLoginUser currentUser = LoginUtil.getCurrentUser();
                Long currentUserId = currentUser.getUserId();
                this.editBefore(backLog,currentUserId);
                log.info("mark.backLog:{}, currentUserId:{}",backLog,currentUserId);
                backLog.setStatus(status);
                backLog.setUpdateTime(new Date());
                backLogDao.update(backLog,"status","updateTime");
            }
        }else{
            throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED);
        }
    }

    @Override
    public BacklogDetailDto getBackLogDetail(Long id) {
        BackLog backLog = backLogDao.getById(id);
        BacklogDetailDto result = null;
        if(backLog != null){
            // Readable by its creator and by whoever has it in a list: a participant, or the
            // supervisor of one.
            Long currentUserId = LoginUtil.getCurrentUser().getUserId();
            Set<Long> readers = this.getSubordinateUser(currentUserId);
            readers.add(currentUserId);
            // Participants come from the type 0 link rows; e.g. a supervisor passes when one of
            // their subordinates has joined the item, because that id is in both sets.
            Set<Long> participants = BaseUtils.getPropertiesList(backLogUserListDao.getBackLogByBids(Sets.newHashSet(id), 0), "userId");
            if(backLog.getCreatorId().longValue() != currentUserId.longValue() && Collections.disjoint(participants, readers)){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"无权查看该待办事项");
            }
            User charger = this.getCharger(backLog.getUserId());
            result = new BacklogDetailDto();
            // A missing charger record is shown as id 0 with a placeholder name rather than
            // failing.
            if(charger != null) {
                result.setChargerId(charger.getId());
                result.setChargerName(charger.getName());
            }else{
                result.setChargerId(0L);
                result.setChargerName("未设置");
            }
            result.setContent(backLog.getContent());
            result.setExpireTime(backLog.getExpireTime().getTime());
            result.setId(backLog.getId());
            result.setNoticeTime(backLog.getNoticeTime().getTime());
            result.setNoticeType(backLog.getNoticeType());
            result.setPriorityType(backLog.getPriorityType());
            result.setTitle(backLog.getTitle());
            Collection<IdAndNameAndMobileDto> joinUsers = Lists.newArrayList();
            Collection<IdAndNameAndMobileDto> relateUsers = Lists.newArrayList();
            //获取 参与人/相关人 信息
            List<BackLogUserList> userList = backLogUserListDao.getBackLogByBids(Sets.newHashSet(id),null);
            if(CollectionUtils.isNotEmpty(userList)){
                // 过滤出 参与人
                joinUsers = this.filter(userList,0);
                // 过滤出 相关人
                relateUsers = this.filter(userList,1);
            }
            result.setJoinUsers(joinUsers);
            result.setRelateUsers(relateUsers);
        }
        return result;
    }

    /**
     * Keeps the rows of one type and resolves them against users (type 0) or students (type 1);
     * any other type returns an empty list.
     */
    Collection<IdAndNameAndMobileDto> filter(Collection<BackLogUserList> users,int type){
        Collection<IdAndNameAndMobileDto> result = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(users)){
            Collection<BackLogUserList> filterUsers = Lists.newArrayList();
            for(BackLogUserList input:users){
                if(type == input.getType()){
                    filterUsers.add(input);
                }
            }
            if(CollectionUtils.isNotEmpty(filterUsers)) {
                //key : userId
                Set<Long> userIds = BaseUtils.getPropertiesList(filterUsers, "userId");
                // 参与者
                if (type == 0){
                    Map<Long,User> userCache = getAndCacheUser(userIds);
                    result = getBackLogUserList(filterUsers,userCache);
                } else if(type == 1){
                    //相关人
                    Map<Long,Student> studentCache = getAndCacheStudent(userIds);
                    result = getBackLogUserList(filterUsers,studentCache);
                }
            }
        }
        return result;
    }

    /**
     * Maps each link row to id, name and mobile. A person absent from the cache still appears with
     * an empty name and mobile, whereas the save path drops such ids. The cast follows the row's
     * type, so the cache must hold the matching class, which filter guarantees.
     */
    Collection<IdAndNameAndMobileDto> getBackLogUserList(Collection<BackLogUserList> users,final Map<Long,?> cache){
        Collection<IdAndNameAndMobileDto> result = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(users)){
            result = CollectionUtils.collect(users, new Transformer<BackLogUserList, IdAndNameAndMobileDto>() {
                @Override
                public IdAndNameAndMobileDto transform(BackLogUserList input) {
                    Long id = input.getUserId();
                    String mobile = "";
                    String name = "";
                    if(cache.containsKey(id)){
                        if(input.getType() == 0) {
                            User user = (User) cache.get(id);
                            mobile = user.getMobile();
                            name = user.getName();
                        } else if(input.getType() == 1) {
                            Student student = (Student) cache.get(id);
                            mobile = student.getMobile();
                            name = student.getName();
                        }
                    }
                    return new IdAndNameAndMobileDto(id,name,mobile);
                }
            });
        }
        return result;
    }

    /**
     * Loads only id, name and mobile and keys the students by id; an empty id collection gives an
     * empty map with no query.
     */
    Map<Long,Student> getAndCacheStudent(Collection<Long> studentIds){
        Map<Long,Student> studentCache = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(studentIds)) {
            List<Student> students = studentDao.getByIds(studentIds, new String[]{"id", "name", "mobile"});
            //key : studentId, value : student
            studentCache = BaseUtils.listToMap(students, "id");
        }
        return studentCache;
    }

    /**
     * Loads only id, name and mobile and keys the users by id; an empty id collection gives an
     * empty map with no query.
     */
    Map<Long,User> getAndCacheUser(Collection<Long> userIds){
        Map<Long,User> userCache = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(userIds)) {
            List<User> users = userDao.getByIds(userIds, new String[]{"id", "name", "mobile"});
            //key : userId, value : user
            userCache = BaseUtils.listToMap(users, "id");
        }
        return userCache;
    }

    /**
     * May return null; getBackLogDetail then shows a placeholder charger.
     */
    User getCharger(Long userId){
        return userDao.getById(userId);
    }


    @Override
    public long deleteBackLog(long id) {
        //1判断task是否存在
        BackLog backLog = backLogDao.getById(id);
        if (backLog == null) {
            // Unlike mark, a missing backlog is reported as a parameter error.
            throw new BusinessException(WedoErrorCode.PARAM_ERROR,"任务不存在");
        }
        //2判断当前用户是否有删除权限,跟修改一样
        BaseLoginUser currentUser = LoginUtil.getCurrentUser();
        Long currentUserId = currentUser.getUserId();
        this.editBefore(backLog, currentUserId);
        // Deletion is soft: only isDel and updateTime are written, and the backlog row itself
        // stays.
        backLog.setIsDel(DeleteStatus.DELETED.getValue());
        backLog.setUpdateTime(new Date());
        //3先删除backlog
        backLogDao.update(backLog,"isDel", "updateTime");
        //4再删除backlog_userlist
        Map<String,Object> condition = Maps.newHashMap();
        condition.put("backLogId",id);
        // 删除backLogUserList
        backLogUserListDao.delByCondition(condition);
        // Returns the id it was given.
        return id;
    }
}
