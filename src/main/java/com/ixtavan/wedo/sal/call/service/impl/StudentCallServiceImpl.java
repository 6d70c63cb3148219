/*
 * Places outbound phone calls to students through an external HTTP call service and keeps local
 * call records and follow-up comments in step with the results. callStudent posts the call request
 * and saves a StudentCall row keyed by a fresh unique key and the provider's callSid. It then
 * saves a system-authored StudentComment and a StudentCallComment row linking the two. Results
 * arrive later by two paths: callBack applies one pushed result found by callSid, and
 * syncStudentCall pages through the calls the DAO reports as pending, fetches their details in
 * bulk and hands each page to updateCallResult. Both paths rewrite the linked comment's text,
 * audio URL and talk duration from the call's new state, so they depend on the link row saved when
 * the call was placed.
 */
package com.ixtavan.wedo.sal.call.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.CallState;
import com.ixtavan.wedo.common.enums.FollowType;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.CommonUtils;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.common.util.ThirdCallUtil;
import com.ixtavan.wedo.common.util.call.StudentCallProperties;
import com.ixtavan.wedo.dal.call.dao.StudentCallCommentDao;
import com.ixtavan.wedo.dal.call.dao.StudentCallDao;
import com.ixtavan.wedo.dal.call.po.StudentCall;
import com.ixtavan.wedo.dal.call.po.StudentCallComment;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.call.dto.CallBackReqDto;
import com.ixtavan.wedo.sal.call.dto.CallDetailRespDto;
import com.ixtavan.wedo.sal.call.dto.CallListReqDto;
import com.ixtavan.wedo.sal.call.dto.CallReqDto;
import com.ixtavan.wedo.sal.call.dto.CallRespDto;
import com.ixtavan.wedo.sal.call.service.StudentCallService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Slf4j
@Service
public class StudentCallServiceImpl implements StudentCallService {
    /**
     * Page size for syncStudentCall's batches; each page's callSids go to the result service in
     * one request.
     */
    private static final int DEF_PAGE_SIZE = 20;

    @Autowired
    private StudentCallDao studentCallDao;
    @Autowired
    private StudentDao studentDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private StudentCallCommentDao studentCallCommentDao;
    @Autowired
    private StudentCommentDao studentCommentDao;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Takes two arguments, the caller's name and the student's name; chosen once a call's state is
     * SUCC or COMPLETED.
     */
    public static final String COMMENT_MSG_SUCC = "%s 给学员 %s 打电话";
    /**
     * Takes a third argument, a status message, and is used for both failed and waiting calls.
     */
    public static final String COMMENT_MSG_FAILED = "%s 给学员 %s 打电话, %s";

    /**
     * Validation, the remote call and all four writes share one transaction, so any exception,
     * including the wrapped call failure, rolls back the saved rows. The response carries the new
     * call's id, which checkStatus takes for polling.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CallRespDto callStudent(CallReqDto dto) {
        // Supplies the source mobile and the creator id: the call goes out from the logged-in
        // user's phone.
        BaseLoginUser user = LoginUtil.getCurrentUser();
        // Runs before the student is loaded, so a missing studentId, student or mobile stops the
        // method with a PARAM_ERROR before any remote call.
        callBefore(dto);
        Student student = studentDao.getStudentAndClueById(dto.getStudentId());
        CallRespDto callRespDto = new CallRespDto();
        // A random UUID with its four hyphens removed, 36 characters down to 32; sent as uniqKey
        // and stored, so sync results can be matched back to this row.
        String uuid = this.getUUId();
        // One timestamp feeds both the request's timestamp parameter and the stored callTime, so
        // the two agree to the millisecond.
        Date callTime = new Date();
        // All request parameter values are strings, so the record flag and the timestamp go
        // through String.valueOf.
        Map<String, String> params = Maps.newHashMap();
        params.put("uniqKey", uuid);
        params.put("needRecord", String.valueOf(dto.getNeedRecord()));
        params.put("sourceMobile", user.getMobile());
        params.put("targetMobile", dto.getMobile());
        params.put("fromSerNum", StudentCallProperties.getFromSerNum());
        params.put("appId", StudentCallProperties.getAppID());
        params.put("maxCallTime", StudentCallProperties.getMaxCallTime());
        params.put("timestamp", String.valueOf(callTime.getTime()));
        params.put("callBack", StudentCallProperties.getCallBackUrl());
        Map data = Maps.newHashMap();
        try {
            // Any exception from the HTTP call becomes a SYSTEM_ERROR, which ends the method
            // before anything is saved.
            data = ThirdCallUtil.callReturnData(CommonUtils.RestMethod.POST, StudentCallProperties.getCallUrl(), params, Map.class);
        } catch (Exception e) {
            throw new BusinessException(WedoErrorCode.SYSTEM_ERROR, "呼叫失败", e);
        }
        String content = "";
        int status = 0;
        // A null or empty reply counts as not connected and the call is saved as FAILED; any
        // non-empty reply is saved as WAIT, pending a later callback or sync.
        if (MapUtils.isEmpty(data)) {
            content = String.format(COMMENT_MSG_FAILED, user.getUserName(), student.getName(), "电话未接通");
            status = CallState.FAILED.getState();
            callRespDto.setState(CallState.FAILED.getState());
            callRespDto.setMessage("电话未接通");
        } else {
            content = String.format(COMMENT_MSG_FAILED, user.getUserName(), student.getName(), "等待通话中");
            status = CallState.WAIT.getState();
            callRespDto.setState(CallState.WAIT.getState());
            callRespDto.setMessage("等待通话中");
        }
        StudentCall call = new StudentCall();
        call.setUniqKey(uuid);
        // When the reply has no callSid, String.valueOf stores the four-letter text null rather
        // than a database null.
        call.setCallSid(String.valueOf(MapUtils.getObject(data, "callSid")));
        call.setStudentId(dto.getStudentId());
        call.setTargetMobile(dto.getMobile());
        call.setSourceMobile(user.getMobile());
        call.setCallTime(callTime);
        call.setCreateTime(new Date());
        call.setCreatorId(user.getUserId());
        call.setNeedRecord(dto.getNeedRecord());
        call.setUpdateTime(new Date());
        call.setState(status);
        studentCallDao.save(call);

        StudentComment studentComment = new StudentComment();
        studentComment.setContent(content);
        studentComment.setCreateTime(new Date());
        studentComment.setFollowType(FollowType.CALL.getType());
        studentComment.setStudentId(student.getId());
        // The caller's name appears only in the content text.
        studentComment.setUserId(-1L); // 系统用户
        studentCommentDao.save(studentComment);

        // This link row is how callBack and updateCallResult find the comment to rewrite; it needs
        // both generated ids, so it is saved after the call and the comment.
        StudentCallComment callComment = new StudentCallComment();
        callComment.setCallId(call.getId());
        callComment.setCommentId(studentComment.getId());
        studentCallCommentDao.save(callComment);

        // Only lastFollowTime is written, leaving the rest of the loaded student row as it is.
        student.setLastFollowTime(new Date());
        studentDao.update(student, new String[] {"lastFollowTime"});
        callRespDto.setId(call.getId());
        return callRespDto;
    }

    private String getUUId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Checks in order: studentId given, student exists, mobile given; the first failing check
     * throws PARAM_ERROR. callStudent then loads the same student again for its own use.
     */
    private void callBefore(CallReqDto dto) {
        if (dto.getStudentId() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择学员");
        }
        Student student = studentDao.getStudentAndClueById(dto.getStudentId());
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        if (dto.getMobile() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择学员手机号");
        }
    }

    /**
     * Validation, the call update and the comment rewrite share one transaction. Returns quietly,
     * with the call row already updated, when the call's creator or student can't be found.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callBack(CallBackReqDto dto) {
        callBackBefore(dto);
        // callBackBefore has already proved a row exists for this callSid.
        StudentCall studentCall = studentCallDao.getByCallSid(dto.getCallSid());
        // Copies the pushed fields onto the loaded row before the full-row update.
        CallBackReqDto.toStudentCall(dto, studentCall);
        studentCallDao.update(studentCall);

        // The link row saved by callStudent; its commentId picks the comment to rewrite.
        StudentCallComment callComment = studentCallCommentDao.getByStudentCallId(studentCall.getId());
        StudentComment comment = studentCommentDao.getById(callComment.getCommentId());
        if (comment != null) {
            Student student = studentDao.getById(studentCall.getStudentId());
            User user = userDao.getById(studentCall.getCreatorId());

            if (student == null || user == null) {
                return;
            }
            String content = "";
            // SUCC and COMPLETED give the success text, FAILED the not-connected text, and any
            // other state, such as WAIT, the waiting text; a FAILED call, for example, gets the
            // three-argument format with its not-connected message.
            if (studentCall.getState() == CallState.SUCC.getState() || studentCall.getState() == CallState.COMPLETED.getState()) {
                content = String.format(COMMENT_MSG_SUCC, user.getName(), student.getName());
            } else if (studentCall.getState() == CallState.FAILED.getState()) {
                content = String.format(COMMENT_MSG_FAILED, user.getName(), student.getName(), "电话未接通");
            } else {
                content = String.format(COMMENT_MSG_FAILED, user.getName(), student.getName(), "等待通话中");
            }
            comment.setContent(content);
            // An empty audio URL leaves the comment's old value in place even though the column is
            // listed in the update; the talk duration is always copied.
            if (StringUtils.isNotEmpty(studentCall.getAudioUrl())) {
                comment.setAudioUrl(studentCall.getAudioUrl());
            }
            comment.setTalkDuration(studentCall.getTalkDuration());
            studentCommentDao.update(comment, new String[] {"content", "audioUrl", "talkDuration"});
        }
    }

    /**
     * Checks in order: callSid present, a call row with that callSid, a non-null state, and a
     * state CallState.get recognises; each failure throws PARAM_ERROR.
     */
    private void callBackBefore(CallBackReqDto dto) {
        if (StringUtils.isEmpty(dto.getCallSid())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "callSid为空");
        }
        StudentCall studentCall = studentCallDao.getByCallSid(dto.getCallSid());
        if (studentCall == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "通话记录不存在");
        }
        if (dto.getState() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "通话状态不能为空");
        }
        if (CallState.get(dto.getState()) == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "通话状态不存在");
        }
    }

    /**
     * Read-only lookup for polling after callStudent. The message is the state's label, or null
     * when CallState.get doesn't recognise the stored state.
     */
    @Override
    @Transactional(readOnly = true)
    public CallRespDto checkStatus(long id) {
        StudentCall studentCall = studentCallDao.getById(id);
        CallRespDto dto = new CallRespDto();
        dto.setId(studentCall.getId());
        dto.setState(studentCall.getState());
        dto.setMessage(CallState.get(studentCall.getState()) == null ? null : CallState.get(studentCall.getState()).getLabel());
        return dto;
    }

    /**
     * Not transactional itself: each page commits in its own transaction, so a failure on one page
     * leaves pages already committed in place. A failed or empty result fetch just skips that
     * page.
     */
    @Override
    public void syncStudentCall() {
        // Count of calls awaiting sync, as the DAO defines it; zero means there is nothing to do.
        int totalCount = studentCallDao.getSyncCallCount();
        if (totalCount > 0) {
            PageDto page = null;
            // From the last page down, so calls that an update takes out of the set do not shift
            // the pages still to read.
            for (int i = (totalCount / DEF_PAGE_SIZE); i >= 0; i--) {
                // pageNum is one-based: i counts from totalCount / 20 down to 0, so a count of 45
                // reads pages 3, 2 and 1, and an exact multiple such as 40 first reads page 3,
                // which comes back empty and is skipped.
                page = new PageDto();
                page.setPageNum(i + 1);
                page.setPageSize(DEF_PAGE_SIZE);
                List<StudentCall> studentCalls = studentCallDao.getSyncCallList(page);
                if (CollectionUtils.isNotEmpty(studentCalls)) {
                    log.info("syncStudentCall: studentcall size is {}", studentCalls.size());
                    // Gathers the page's callSid values into a set, so each value is sent once.
                    Set<String> callSids = BaseUtils.getPropertiesList(studentCalls, "callSid");
                    List<CallDetailRespDto> results = callResultService(callSids);
                    if (CollectionUtils.isNotEmpty(results)) {
                        // An exception inside rolls back only this page's writes, propagates, and
                        // ends the loop.
                        new TransactionTemplate(transactionManager).execute(status -> {
                            updateCallResult(results, studentCalls);
                            return null;
                        });
                    }
                }
                log.info("syncStudentCall-----page:{}", page);
            }
        }
    }

    /**
     * Applies fetched results to one page of calls using bulk lookups: links, comments, creators
     * and students are each read once by id set and turned into maps, and each call is then
     * matched to its result by uniqKey. Null or empty input on either side means no work.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateCallResult(List<CallDetailRespDto> results, List<StudentCall> studentCalls) {
        if (CollectionUtils.isEmpty(results) || CollectionUtils.isEmpty(studentCalls)) {
            return;
        }
        List<CallDetailRespDto> dtos = Lists.newArrayList(results);
        Set<Long> studentCallIds = BaseUtils.getPropertiesList(studentCalls, "id");
        List<StudentCallComment> callComments = studentCallCommentDao.getByStudentCallIds(studentCallIds);
        Set<Long> commentIds = BaseUtils.getPropertiesList(callComments, "commentId");
        List<StudentComment> comments = studentCommentDao.getByIds(commentIds);
        Map<Long, StudentCallComment> callCommentMap = BaseUtils.listToMap(callComments, "callId");
        Map<Long, StudentComment> commentMap = BaseUtils.listToMap(comments, "id");
        Map<Long, CallDetailRespDto> detailMap = BaseUtils.listToMap(dtos, "uniqKey");

        Set<Long> userIds = BaseUtils.getPropertiesList(studentCalls, "creatorId");
        Set<Long> studentIds = BaseUtils.getPropertiesList(studentCalls, "studentId");
        // Only id and name are loaded, which is all the comment text needs.
        List<User> users = userDao.getByIds(userIds, new String[] {"id", "name"});
        List<Student> students = studentDao.getByIds(studentIds, new String[] {"id", "name"});
        Map<Long, User> userMap = BaseUtils.listToMap(users, "id");
        Map<Long, Student> studentMap = BaseUtils.listToMap(students, "id");

        for (StudentCall studentCall : studentCalls) {
            // A call with no matching result keeps its row unchanged but still has its comment
            // rewritten from its current state.
            CallDetailRespDto dto = detailMap.get(studentCall.getUniqKey());
            if (dto != null) {
                CallDetailRespDto.toStudentCall(dto, studentCall);
                studentCallDao.update(studentCall);
            }

            StudentCallComment callComment = callCommentMap.get(studentCall.getId());
            if (callComment != null) {
                StudentComment comment = commentMap.get(callComment.getCommentId());
                User user = userMap.get(studentCall.getCreatorId());
                Student student = studentMap.get(studentCall.getStudentId());
                // A call whose comment, creator or student is missing keeps its updated row and
                // gets no comment change.
                if (comment == null || user == null || student == null) {
                    continue;
                }
                String content = "";
                // Same state-to-text choice as callBack, so both paths give a comment the same
                // wording.
                if (studentCall.getState() == CallState.SUCC.getState() || studentCall.getState() == CallState.COMPLETED.getState()) {
                    content = String.format(COMMENT_MSG_SUCC, user.getName(), student.getName());
                } else if (studentCall.getState() == CallState.FAILED.getState()) {
                    content = String.format(COMMENT_MSG_FAILED, user.getName(), student.getName(), "电话未接通");
                } else {
                    content = String.format(COMMENT_MSG_FAILED, user.getName(), student.getName(), "等待通话中");
                }
                comment.setContent(content);
                if (StringUtils.isNotEmpty(studentCall.getAudioUrl())) {
                    comment.setAudioUrl(studentCall.getAudioUrl());
                }
                comment.setTalkDuration(studentCall.getTalkDuration());
                studentCommentDao.update(comment, new String[] {"content", "audioUrl", "talkDuration"});
            }
        }
    }

    /**
     * Sends all callSids as one comma-joined parameter, e.g. two ids become one text with a comma
     * between them. Any exception or an empty reply yields an empty list, which makes
     * syncStudentCall skip the page.
     */
    private List<CallDetailRespDto> callResultService(Set<String> callSids) {
        Map<String, String> params = Maps.newHashMap();
        params.put("callSids", BaseUtils.listToStr(callSids, ","));
        try {
            Collection<CallDetailRespDto> result = ThirdCallUtil.callReturnListData(CommonUtils.RestMethod.POST,
                            StudentCallProperties.getCallResult(), params, CallDetailRespDto.class);
            log.info("call service return info {}", result);
            // Copied into a new list because the utility returns a Collection and callers need a
            // List.
            if (CollectionUtils.isNotEmpty(result))
                return Lists.newArrayList(result);
        } catch (Exception e) {
            log.error("callResultService failed, callSids is {}", callSids, e);
        }

        return Lists.newArrayList();
    }

    /**
     * Adds a filter only for values that are supplied: userIds when non-empty, and the time range
     * only when both start and end are set, so a lone start or end time is ignored. With no
     * filters the DAO gets an empty map along with the page settings.
     */
    @Override
    public List<StudentCall> seachCallList(CallListReqDto params, PageDto pageDto) {
        Map<String, Object> paramsMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(params.getUserIds())) {
            paramsMap.put("userIds", params.getUserIds());
        }
        if (params.getStartTime() != null && params.getEndTime() != null) {
            paramsMap.put("startTime", params.getStartTime());
            paramsMap.put("endTime", params.getEndTime());
        }
        return studentCallDao.getCallList(paramsMap, pageDto);
    }
}
