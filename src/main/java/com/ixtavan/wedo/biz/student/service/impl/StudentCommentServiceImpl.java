/*
 * Reads and writes follow-up comments attached to student records. getCommentList chooses whose
 * comments to load from the student's clue status and the caller's permissions. It then collects
 * every attachment and audio id across the page, loads each group with one storageDao query, and
 * converts each comment through poToDto, which builds URLs from those maps. addComment validates
 * the student and, for CLUE or TMK students, creates a backlog reminder. It then saves the
 * comment, stamps lastFollowTime for private clues and marks a linked backlog done. addSysComment
 * saves a comment under user id -1, which poToDto shows as a system message. getCommentDetail
 * loads a single comment, checks that it belongs to the given student, and resolves its files the
 * same way.
 */
package com.ixtavan.wedo.biz.student.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.util.CollectorUtil;
import com.ixtavan.wedo.biz.student.service.StudentCommentService;
import com.ixtavan.wedo.common.enums.BackLogNotify;
import com.ixtavan.wedo.common.enums.BackLogStatus;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.FollowType;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.PriorityType;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.upload.StorageUtil;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.ixtavan.wedo.dal.system.dao.BackLogDao;
import com.ixtavan.wedo.dal.system.po.BackLog;
import com.ixtavan.wedo.dal.upload.dao.StorageDao;
import com.ixtavan.wedo.dal.upload.po.Storage;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.student.dto.comment.CommentRequestDto;
import com.ixtavan.wedo.sal.student.dto.comment.CommentResponseDto;
import com.ixtavan.wedo.sal.system.dto.BackLogAddReq;
import com.ixtavan.wedo.sal.system.service.BackLogService;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StudentCommentServiceImpl implements StudentCommentService {

    private static final Logger log = LoggerFactory.getLogger(StudentCommentServiceImpl.class);

    @Autowired
    private StudentDao studentDao;

    @Autowired
    private StudentCommentDao studentCommentDao;

    @Autowired
    private StorageDao storageDao;

    @Autowired
    private UserDao userDao;
    
    @Resource
    private BackLogService backLogService;
    
    @Autowired
    private BackLogDao backLogDao;

    @Override
    @Transactional(readOnly = true)
    public List<CommentResponseDto> getCommentList(BaseLoginUser user,Long studentId, int isMilestone, PageDto page) {
        Preconditions.checkArgument(studentId != null && studentId > 0, "学员id错误");
        log.info("getCommentList with studentId={}", studentId);
        if (studentId != null && studentId > 0) {
        	// Only the id, isDel and status columns are loaded. A missing or soft-deleted student
        	// gives CUSTOM_NOT_EXISTS.
        	Student student = studentDao.getById(studentId, "id","isDel","status");
			if (student == null || student.getIsDel() == DeleteStatus.DELETED.getValue()) {
	    		 throw new BusinessException(WedoErrorCode.CUSTOM_NOT_EXISTS);
	    	}
        	//TMK 只能看自己的跟进记录，除了TMKother权限
        	int cluestatus = student.getStatus();
            List<CommentResponseDto> retList = Lists.newArrayList();
            List<StudentComment> data = Lists.newArrayList();
            // The second DAO argument is the user filter. For a TMK student it is the caller's id
            // unless the caller holds TMK_OTHER, and for a CLUE student the same rule uses
            // CLUE_OTHER. Every other status passes null.
            if(cluestatus == ClueStatus.TMK.getStatus()){
        		if(user.getPermissions().contains(PermissionCode.TMK_OTHER.getName()))
        			data = studentCommentDao.getCommentList(studentId, null, isMilestone, page);
        		else
        			data = studentCommentDao.getCommentList(studentId, user.getUserId(), isMilestone, page);
            }else if(cluestatus == ClueStatus.CLUE.getStatus()){
        	//线索保护期内，跟进记录归属于跟进人，除非有clueother权限
        		if(user.getPermissions().contains(PermissionCode.CLUE_OTHER.getName()))
        			data = studentCommentDao.getCommentList(studentId, null, isMilestone, page);
        		else
        			data = studentCommentDao.getCommentList(studentId, user.getUserId(), isMilestone, page);
        	}else{
        	//其他状态可查看全部跟进记录
        		data = studentCommentDao.getCommentList(studentId, null, isMilestone, page);
        	}
            // No comments means an empty list, with no storage queries.
            if (CollectionUtils.isNotEmpty(data)) {
                        Set<Integer> storageIds = Sets.newHashSet();
                        Map<Long, Storage> storageMap = Maps.newHashMap();
                        for (StudentComment comment : data) {
                            // Ids are stored as comma-separated text: "12,15" adds 12 and 15, and
                            // "7" adds 7. An empty or non-numeric part, as in "12,,15", throws
                            // NumberFormatException and fails the whole call.
                            if (StringUtils.isNotEmpty(comment.getStorageIds())) {
                                if(comment.getStorageIds().contains(",")){
                                    String[] storageIdsStr = comment.getStorageIds().split(",");
                                    for (String storageId : storageIdsStr){
                                        storageIds.add(Integer.parseInt(storageId));
                                    }
                                }else{
                                    storageIds.add(Integer.parseInt(comment.getStorageIds()));
                                }

                            }
                        }
                        // One batch query covers the attachments of all comments on the page, and
                        // the set removes ids that several comments share. The set may be empty
                        // when no comment has attachments.
                        List<Storage> storages = storageDao.getByIds(storageIds);
                        if (CollectionUtils.isNotEmpty(storages)) {
                            // Keys are Long ids, which matches the Long.parseLong lookups in
                            // poToDto.
                            storageMap = CollectorUtil.collectMap(storages, new Function<Storage, Long>() {
                                @Override
                                public Long apply(Storage arg0) {
                                    return arg0.getId();
                                }
                            });
                        }

                        // Audio ids are parsed by the same rules but kept in a separate map, so an
                        // id resolves only within its own field.
                        Set<Integer> audioIds = Sets.newHashSet();
                        Map<Long, Storage> audioMap = Maps.newHashMap();
                        for (StudentComment comment : data) {
                            if (StringUtils.isNotEmpty(comment.getAudioIds())) {
                                if(comment.getAudioIds().contains(",")){
                                    String[] audioIdsStr = comment.getAudioIds().split(",");
                                    for (String audioId : audioIdsStr){
                                        audioIds.add(Integer.parseInt(audioId));
                                    }
                                }else{
                                    audioIds.add(Integer.parseInt(comment.getAudioIds()));
                                }
                            }
                        }
                        List<Storage> audios = storageDao.getByIds(audioIds);
                        if (CollectionUtils.isNotEmpty(audios)) {
                            audioMap = CollectorUtil.collectMap(audios, new Function<Storage, Long>() {
                                @Override
                                public Long apply(Storage arg0) {
                                    return arg0.getId();
                                }
                            });
                        }

                        // Output order follows the DAO result. poToDto also runs one user query
                        // per comment that has a positive userId.
                        for (StudentComment comment : data) {
                            CommentResponseDto dto = new CommentResponseDto();
                            poToDto(comment, dto, storageMap, audioMap);
                            retList.add(dto);
                        }

            }
            return retList;
        } else {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long addComment(Long userId, CommentRequestDto commentDto) throws Exception {
        log.info("addComment with commentDto={}", commentDto);
        if (commentDto.getStudentId() == null || commentDto.getStudentId() <= 0) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR);
        } else {
            // The full student row is loaded here, unlike the column-limited reads elsewhere,
            // because name, status and clueType are all needed.
            Student student = studentDao.getById(commentDto.getStudentId());
            if (student == null || student.getIsDel() == DeleteStatus.DELETED.getValue()) {
                throw new BusinessException(WedoErrorCode.CUSTOM_NOT_EXISTS);
            }

            if(student.getStatus() == ClueStatus.CLUE.getStatus()||
            		student.getStatus() == ClueStatus.TMK.getStatus()){
                // CLUE and TMK students require a positive nextFollowTime. Without one,
                // PARAM_ERROR is thrown before anything is written.
                if(commentDto.getNextFollowTime() == null||commentDto.getNextFollowTime()<=NumberUtils.LONG_ZERO){
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR,"需要设置下次跟进时间");
                }
                // The reminder is charged to the commenting user and related to the student id.
                // nextFollowTime serves as both its expiry and its exact notice time.
                BackLogAddReq params =new BackLogAddReq();
                params.setContent("上次跟进记录，"+commentDto.getContent());
                params.setTitle("跟进线索"+student.getName());
                params.setChargerId(userId);
                params.setExpireTime(commentDto.getNextFollowTime());
                params.setNoticeTime(commentDto.getNextFollowTime());
                params.setNoticeType(BackLogNotify.ACCURATE.getType());
                params.setPriorityType(PriorityType.NORMAL.getType());
                params.setRelateUsers(student.getId());
                backLogService.saveOrUpdate(params);
            }

            // 新增记录
            StudentComment comment = new StudentComment();
            dtoToPo(userId, commentDto, comment);
            studentCommentDao.save(comment);
            // lastFollowTime is stamped only for CLUE or TMK students whose clue type is PRIVATE,
            // and only that column is updated.
            if((student.getStatus() == ClueStatus.CLUE.getStatus()||student.getStatus() == ClueStatus.TMK.getStatus())&&
            		student.getClueType() == ClueType.PRIVATE.getType()){
            	student.setLastFollowTime(new Date());
            	studentDao.update(student, "lastFollowTime");
            }
            // A given taskId marks that backlog SUCC with a new updateTime. An id with no backlog
            // row is ignored.
            if(commentDto.getTaskId() != null){
                BackLog backLog = backLogDao.getById(commentDto.getTaskId());
                if (backLog != null) {
                    backLog.setStatus(BackLogStatus.SUCC.getStatus());
                    backLog.setUpdateTime(new Date());
                    backLogDao.update(backLog, "status","updateTime");
                }
            }
            // Returns the id the comment carries after save.
            return comment.getId();
        }
    }

    @Override
    public Long addSysComment(CommentRequestDto commentDto) {
    	if (commentDto != null) {
    		// 新增记录
            StudentComment comment = new StudentComment();
            // The user id -1 is what poToDto checks: userId <= 0 shows the "系统消息" label instead of
            // looking up a user.
            dtoToPo(NumberUtils.LONG_MINUS_ONE, commentDto, comment);
            // Overrides whatever follow type the request carried.
            comment.setFollowType(FollowType.OTHERS.getType());
            studentCommentDao.save(comment);
            return comment.getId();
    	}
    	return null;
    }

    @Override
    @Transactional(readOnly = true)
    public CommentResponseDto getCommentDetail(Long commentId, Long studentId) {
        log.info("getCommentDetail------------commentId = {}, orgId={}", commentId, studentId);
        // Both ids must be positive, or an IllegalArgumentException carrying the common
        // PARAM_ERROR message is thrown.
        Preconditions.checkArgument(commentId != null && commentId > 0 && studentId != null && studentId > 0, CommonErrorCode.PARAM_ERROR.getMessage());
        CommentResponseDto dto = new CommentResponseDto();
        StudentComment comment = studentCommentDao.getById(commentId);
        // A missing or soft-deleted comment gives COMMENT_NOT_EXISTS.
        if (comment != null && comment.getIsDel() == DeleteStatus.NORMAL.getValue()) {
            Student student = studentDao.getById(comment.getStudentId(),"id","isDel","name","status");
            if (student == null || student.getIsDel() == DeleteStatus.DELETED.getValue()) {
                throw new BusinessException(WedoErrorCode.ORG_NOT_EXISTS);
            }
            // The comment's owning student must be the one the caller named; otherwise
            // BUSINESS_ERROR is thrown.
            if (student.getId().longValue() != studentId.longValue()) {
                throw new BusinessException(WedoErrorCode.BUSINESS_ERROR, "跟进记录不属于该机构");
            }

            dto = new CommentResponseDto();
            // 查询storage
            Set<Integer> storageIds = Sets.newHashSet();
            Map<Long, Storage> storageMap = Maps.newHashMap();
            // Same id parsing as the list view, applied to a single comment.
            if(StringUtils.isNotEmpty(comment.getStorageIds())){
                if(comment.getStorageIds().contains(",")){
                    String[] storageIdsStr = comment.getStorageIds().split(",");
                    for (String storageId : storageIdsStr){
                        storageIds.add(Integer.parseInt(storageId));
                    }
                }else{
                    storageIds.add(Integer.parseInt(comment.getStorageIds()));
                }

            }
            List<Storage> storages = storageDao.getByIds(storageIds);
            if (CollectionUtils.isNotEmpty(storages)) {
                storageMap = CollectorUtil.collectMap(storages, new Function<Storage, Long>() {
                    @Override
                    public Long apply(Storage arg0) {
                        return arg0.getId();
                    }
                });
            }
            // 查询录音
            Set<Integer> audioIds = Sets.newHashSet();
            Map<Long, Storage> audioMap = Maps.newHashMap();
            if(StringUtils.isNotEmpty(comment.getAudioIds())){
                if(comment.getAudioIds().contains(",")){
                    String[] audioIdsStr = comment.getAudioIds().split(",");
                    for (String audioId : audioIdsStr){
                        audioIds.add(Integer.parseInt(audioId));
                    }
                }else{
                    audioIds.add(Integer.parseInt(comment.getAudioIds()));
                }

            }
            List<Storage> audios = storageDao.getByIds(audioIds);
            if (CollectionUtils.isNotEmpty(audios)) {
                audioMap = CollectorUtil.collectMap(audios, new Function<Storage, Long>() {
                    @Override
                    public Long apply(Storage arg0) {
                        return arg0.getId();
                    }
                });
            }

            // 转换
            poToDto(comment, dto, storageMap, audioMap);

            dto.setStudentName(student.getName());
            // A status missing from ClueStatus yields an empty label rather than an exception.
            dto.setStatusStr(ClueStatus.contains(student.getStatus()) ? ClueStatus.get(student.getStatus()).getLabel() : "");

            return dto;
        } else {
            throw new BusinessException(WedoErrorCode.COMMENT_NOT_EXISTS);
        }
    }

    /**
     *  convert
     */
    private void dtoToPo(Long userId, CommentRequestDto reqDto, StudentComment po) {
    	String backlogTime = "";
        po.setContent(reqDto.getContent() + backlogTime);
        po.setFollowType(reqDto.getFollowType());
        po.setIsMilestone(reqDto.getIsMilestone());
        po.setIsSendWechat(reqDto.getIsSendWechat());
        po.setStorageIds(reqDto.getStorageIds());
        po.setAudioIds(reqDto.getAudioIds());
        po.setStudentId(reqDto.getStudentId());
        po.setUserId(userId);
        if (reqDto.getCommentId() == null || reqDto.getCommentId() <= 0) {
            po.setCreateTime(new Date());
        }
    }

    /**
     * createTime and userId must be non-null, or unboxing and getTime throw NullPointerException.
     * followTypeStr is null for an unknown follow type.
     */
    private void poToDto(StudentComment po, CommentResponseDto respDto, Map<Long, Storage> storageMap,
                         Map<Long, Storage> audioMap) {
        respDto.setCommentId(po.getId());
        respDto.setContent(po.getContent());
        respDto.setCreateTime(po.getCreateTime().getTime());
        respDto.setFollowType(po.getFollowType());
        respDto.setFollowTypeStr(FollowType.get(po.getFollowType()) == null ? null
                : FollowType.get(po.getFollowType()).getLable());
        respDto.setIsMilestone(po.getIsMilestone());
        respDto.setUserId(po.getUserId());
        respDto.setStudentId(po.getStudentId());
        if(po.getUserId() > 0){
            User user = userDao.getNormalUserById(po.getUserId());
            if(user != null){
                respDto.setUserName(user.getName());
            }
        }else{
            respDto.setUserName("系统消息");
        }


        respDto.setStorageIds(po.getStorageIds());
        if (StringUtils.isNotEmpty(respDto.getStorageIds())) {
            String[] storageIdsStr =respDto.getStorageIds().split(",");
            List<String> urls = Lists.newArrayList();
            for(String storageId:storageIdsStr){
                // Ids with no matching Storage are dropped: "12,15" with only 12 found yields one
                // URL. The remaining URLs are joined with commas.
                Storage storage = storageMap.get(Long.parseLong(storageId));
                if(storage != null){
                    String url = StorageUtil.constructUrl(storage.getFid(), storage.getSn(), storage.getMimetype());
                    urls.add(url);
                }
            }
            respDto.setUrls(StringUtils.join(urls.toArray(new String[urls.size()]),","));
        }

        respDto.setAudioIds(po.getAudioIds());
        if (StringUtils.isNotEmpty(respDto.getAudioIds())) {
            String[] audioIdsStr =respDto.getAudioIds().split(",");
            List<String> urls = Lists.newArrayList();
            for(String audioId:audioIdsStr){
                Storage storage = audioMap.get(Long.parseLong(audioId));
                if(storage != null){
                    String url = StorageUtil.constructUrl(storage.getFid(), storage.getSn(), storage.getMimetype());
                    urls.add(url);
                }
            }
            // The joined audio URLs replace the id text that was set into audioIds just above.
            respDto.setAudioIds(StringUtils.join(urls.toArray(new String[urls.size()]),","));
        }

        // audioUrl and talkDuration are copied exactly as stored.
        respDto.setAudioUrl(po.getAudioUrl());
        respDto.setTalkDuration(po.getTalkDuration());
    }
}
