/*
 * Declares the student call operations: placing a call, polling one call's state, applying a
 * pushed call result, a batch sync of pending results, and a filtered, paged listing of call
 * records.
 */
package com.ixtavan.wedo.sal.call.service;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.dal.call.po.StudentCall;
import com.ixtavan.wedo.sal.call.dto.CallBackReqDto;
import com.ixtavan.wedo.sal.call.dto.CallListReqDto;
import com.ixtavan.wedo.sal.call.dto.CallReqDto;
import com.ixtavan.wedo.sal.call.dto.CallRespDto;

import java.util.List;

public interface StudentCallService {

    CallRespDto callStudent(CallReqDto dto);

    CallRespDto checkStatus(long id);

    void callBack(CallBackReqDto dto);

    void syncStudentCall();

    List<StudentCall> seachCallList(CallListReqDto params, PageDto pageDto);
}
