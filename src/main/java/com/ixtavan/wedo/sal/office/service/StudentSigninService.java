/*
 * Declares saving one student's arrival and leave times for a day, returning the record id.
 */
package com.ixtavan.wedo.sal.office.service;

import com.ixtavan.wedo.sal.office.dto.StudentSigninReqDto;

public interface StudentSigninService {
    long saveStudentSignin(long userId, StudentSigninReqDto dto);
}
