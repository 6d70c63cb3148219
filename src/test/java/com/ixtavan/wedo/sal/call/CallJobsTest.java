/*
 * Exercises the student call flow end to end while logged in as an adviser. callStudent stores a
 * StudentCall with a call SID and writes a follow-up StudentComment, linked to the call through
 * StudentCallCommentDao. The call's state then moves either through the callBack endpoint or
 * through syncStudentCall, which reads call progress driven on StandInServer. Each test starts
 * from its own school, adviser and student made in logInAsAdviser, and reads results back through
 * the DAOs as well as through checkStatus. The search at the end of the results test relies on the
 * two calls made earlier in that same test.
 */
package com.ixtavan.wedo.sal.call;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Sets;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.JobsTestBase;
import com.ixtavan.wedo.common.enums.CallState;
import com.ixtavan.wedo.common.enums.FollowType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.PropertiesReader;
import com.ixtavan.wedo.dal.call.dao.StudentCallCommentDao;
import com.ixtavan.wedo.dal.call.dao.StudentCallDao;
import com.ixtavan.wedo.dal.call.po.StudentCall;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.call.dto.CallBackReqDto;
import com.ixtavan.wedo.sal.call.dto.CallListReqDto;
import com.ixtavan.wedo.sal.call.dto.CallReqDto;
import com.ixtavan.wedo.sal.call.dto.CallRespDto;
import com.ixtavan.wedo.sal.call.service.StudentCallService;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import standin.StandInServer;

/**
 * Click-to-call and the call results and log through the start's context, as a caller: an adviser
 * logs in and calls a student through the call centre's stand-in.
 */
class CallJobsTest extends JobsTestBase {

    @Autowired private StudentCallService studentCallService;
    @Autowired private StudentCallDao studentCallDao;
    @Autowired private StudentCallCommentDao studentCallCommentDao;
    @Autowired private StudentCommentDao studentCommentDao;

    /**
     * Appended to every name this test creates; it is set anew before each test.
     */
    private String tag;
    private User adviser;
    private Student student;

    @BeforeEach
    void logInAsAdviser() throws Exception {
        tag = tag();
        School school = school("校区" + tag);
        adviser = user("顾问" + tag, -1L, role("顾问" + tag, RoleType.ADVISER), school);
        student = student("学员" + tag, mobile(), school, adviser);
        login(adviser);
    }

    /**
     * Places a call as the logged-in user. needRecord is 0 or 1 here; in these tests only the
     * calls placed with 1 change state when syncStudentCall runs.
     */
    private CallRespDto call(Long studentId, String mobile, int needRecord) {
        CallReqDto req = new CallReqDto();
        req.setStudentId(studentId);
        req.setMobile(mobile);
        req.setNeedRecord(needRecord);
        return studentCallService.callStudent(req);
    }

    /**
     * Follows a call to its follow-up note: the join row keyed by the call id gives the comment
     * id, which StudentCommentDao then resolves.
     */
    private StudentComment comment(StudentCall call) {
        return studentCommentDao.getById(studentCallCommentDao.getByStudentCallId(call.getId()).getCommentId());
    }

    @Test
    void clickToCallPlacesTheCallAndItsStateIsPolled() {
        // A call placed with needRecord 0 starts in WAIT.
        CallRespDto resp = call(student.getId(), student.getMobile(), 0);
        assertEquals(CallState.WAIT.getState(), resp.getState());
        StudentCall call = studentCallDao.getById(resp.getId());
        // The stored call carries a 32-character call SID, the adviser's mobile as source and the
        // student's mobile as target.
        assertEquals(32, call.getCallSid().length());
        assertEquals(adviser.getMobile(), call.getSourceMobile());
        assertEquals(student.getMobile(), call.getTargetMobile());
        assertEquals(adviser.getId().longValue(), call.getCreatorId());
        // Placing the call also writes a CALL follow-up on the student and stamps the student's
        // last follow time.
        StudentComment comment = comment(call);
        assertEquals(FollowType.CALL.getType(), comment.getFollowType());
        assertEquals(student.getId(), comment.getStudentId());
        assertNotNull(studentDao.getById(student.getId()).getLastFollowTime());

        // Polling a call that has had no result yet reports WAIT, with the state's label as the
        // message.
        CallRespDto polled = studentCallService.checkStatus(resp.getId());
        assertEquals(CallState.WAIT.getState(), polled.getState());
        assertEquals(CallState.WAIT.getLabel(), polled.getMessage());
    }

    @Test
    void resultsComeByCallbackAndBySyncAndTheLogIsSearched() {
        // The first call's result arrives by callback. The callback names the call only by its SID
        // and carries the final state, talk time and recording address, and all of these end up on
        // the follow-up comment.
        StudentCall byCallback = studentCallDao.getById(call(student.getId(), student.getMobile(), 0).getId());
        CallBackReqDto back = new CallBackReqDto();
        back.setCallSid(byCallback.getCallSid());
        back.setState(CallState.COMPLETED.getState());
        back.setTalkDuration(35L);
        back.setAudioUrl("http://127.0.0.1/record/" + tag + ".mp3");
        studentCallService.callBack(back);
        assertEquals(CallState.COMPLETED.getState(), studentCallService.checkStatus(byCallback.getId()).getState());
        StudentComment comment = comment(byCallback);
        // The comment text is built from the adviser's name and the student's name.
        assertEquals(String.format("%s 给学员 %s 打电话", adviser.getName(), student.getName()), comment.getContent());
        assertEquals(back.getAudioUrl(), comment.getAudioUrl());
        assertEquals(35L, comment.getTalkDuration());

        // The second call, placed with needRecord 1, is answered and hung up on StandInServer. It
        // reaches COMPLETED only once syncStudentCall has run.
        StudentCall bySync = studentCallDao.getById(call(student.getId(), student.getMobile(), 1).getId());
        assertTrue(StandInServer.answerCall(bySync.getCallSid()));
        assertTrue(StandInServer.hangUpCall(bySync.getCallSid()));
        studentCallService.syncStudentCall();
        assertEquals(CallState.COMPLETED.getState(), studentCallService.checkStatus(bySync.getId()).getState());
        assertEquals(String.format("%s 给学员 %s 打电话", adviser.getName(), student.getName()), comment(bySync).getContent());

        // Both calls were made moments before. A range whose start and end are both the current
        // instant still finds exactly these two. Moving that instant back 2 × 86,400,000 ms, which
        // is two days, finds none.
        CallListReqDto search = new CallListReqDto();
        search.setUserIds(Sets.newHashSet(adviser.getId()));
        search.setStartTime(System.currentTimeMillis());
        search.setEndTime(search.getStartTime());
        List<StudentCall> found = studentCallService.seachCallList(search, new PageDto());
        assertEquals(Sets.newHashSet(byCallback.getId(), bySync.getId()),
                found.stream().map(StudentCall::getId).collect(Collectors.toSet()));
        search.setStartTime(search.getStartTime() - 2 * 86400000L);
        search.setEndTime(search.getStartTime());
        assertTrue(studentCallService.seachCallList(search, new PageDto()).isEmpty());
    }

    @Test
    void callNeedsAStudentAndANumberAndFailsWhenTheCentreRefusesIt() {
        // A student with no mobile, a null student id and the unknown id -1 are each refused with
        // BusinessException.
        Student noNumber = student("无号" + tag, null, schoolDao.getById(student.getSchoolId()), adviser);
        assertThrows(BusinessException.class, () -> call(noNumber.getId(), noNumber.getMobile(), 0));
        assertThrows(BusinessException.class, () -> call(null, student.getMobile(), 0));
        assertThrows(BusinessException.class, () -> call(-1L, student.getMobile(), 0));

        // The test relies on the service reading this same Properties object: an appid the call
        // centre does not know makes the call come back FAILED. The finally block restores the old
        // appid so later tests place calls normally.
        Properties settings = PropertiesReader.getProperties("student-call.properties");
        String appId = settings.getProperty("call.appid");
        settings.setProperty("call.appid", "unknown" + tag);
        try {
            CallRespDto resp = call(student.getId(), student.getMobile(), 0);
            assertEquals(CallState.FAILED.getState(), resp.getState());
            assertEquals(CallState.FAILED.getState(), studentCallService.checkStatus(resp.getId()).getState());
            // A refused call still leaves a follow-up, and its text ends with the not-connected
            // wording.
            assertTrue(comment(studentCallDao.getById(resp.getId())).getContent().endsWith("电话未接通"));
        } finally {
            settings.setProperty("call.appid", appId);
        }
    }

    @Test
    void callbackNeedsAKnownCallAndAKnownState() {
        // Each bad field is tried in turn against a real call's SID: no SID, an unknown SID, a
        // null state, and state 7, which the callback rejects. Only after these is a FAILED result
        // accepted.
        String callSid = studentCallDao.getById(call(student.getId(), student.getMobile(), 0).getId()).getCallSid();
        CallBackReqDto back = new CallBackReqDto();
        back.setState(CallState.COMPLETED.getState());
        assertThrows(BusinessException.class, () -> studentCallService.callBack(back));
        back.setCallSid("unknown" + tag);
        assertThrows(BusinessException.class, () -> studentCallService.callBack(back));
        back.setCallSid(callSid);
        back.setState(null);
        assertThrows(BusinessException.class, () -> studentCallService.callBack(back));
        back.setState(7);
        assertThrows(BusinessException.class, () -> studentCallService.callBack(back));
        back.setState(CallState.FAILED.getState());
        studentCallService.callBack(back);
        assertTrue(comment(studentCallDao.getByCallSid(callSid)).getContent().endsWith("电话未接通"));
    }

    @Test
    void syncTellsAnsweredFromUnansweredCallsAndLeavesRingingOnes() {
        // Three calls are placed. Two use needRecord 1, and only the first of those is hung up
        // unanswered; the third uses needRecord 0 and is also hung up.
        StudentCall unanswered = studentCallDao.getById(call(student.getId(), student.getMobile(), 1).getId());
        StudentCall ringing = studentCallDao.getById(call(student.getId(), student.getMobile(), 1).getId());
        StudentCall notRecorded = studentCallDao.getById(call(student.getId(), student.getMobile(), 0).getId());
        assertTrue(StandInServer.hangUpCall(unanswered.getCallSid()));
        assertTrue(StandInServer.hangUpCall(notRecorded.getCallSid()));
        studentCallService.syncStudentCall();
        // Sync marks the hung-up, unanswered call FAILED and moves the still-ringing one to SUCC.
        // The needRecord 0 call stays at WAIT even though it was hung up.
        assertEquals(CallState.FAILED.getState(), studentCallDao.getById(unanswered.getId()).getState());
        assertTrue(comment(unanswered).getContent().endsWith("电话未接通"));
        assertEquals(CallState.SUCC.getState(), studentCallDao.getById(ringing.getId()).getState());
        assertEquals(CallState.WAIT.getState(), studentCallDao.getById(notRecorded.getId()).getState());
        // Ended, so that no later sync asks for it again.
        StandInServer.hangUpCall(ringing.getCallSid());
        studentCallService.syncStudentCall();
    }
}
