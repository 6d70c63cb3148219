/*
 * Stores a student's arrival and leave times for one calendar day, keeping one record per student
 * per day. saveStudentSignin checks that the student exists and that at least one time was sent,
 * then checks whether the caller may edit a past day. It then reads that day's record or starts a
 * new one, fills in only the times that were sent, and saves or updates the record in one
 * transaction.
 */
package com.ixtavan.wedo.sal.office.service.impl;

import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.office.dao.StudentSigninDao;
import com.ixtavan.wedo.dal.office.po.StudentSignin;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.sal.office.dto.StudentSigninReqDto;
import com.ixtavan.wedo.sal.office.service.StudentSigninService;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StudentSigninServiceImpl implements StudentSigninService {
    @Autowired
    private StudentSigninDao studentSigninDao;
    @Autowired
    private StudentDao studentDao;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public long saveStudentSignin(long userId, StudentSigninReqDto dto) {
        Student student = studentDao.getStudentById(dto.getStudentId());
        if(student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }

        // A null or 0 time counts as not given. At least one of the two times must be given, so a
        // request carrying only a leave time is accepted.
        if( (dto.getSigninTime() == null || NumberUtils.LONG_ZERO.equals(dto.getSigninTime()))
                && (dto.getLeaveTime() == null || NumberUtils.LONG_ZERO.equals(dto.getLeaveTime()))) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "没有签到时间");
        }
        BaseLoginUser user = LoginUtil.getCurrentUser();
        // Both dates are cut back to midnight in the JVM's default time zone, so the day's record
        // is found by its date alone, whatever time of day dto.getDate() holds.
        Date signinDate = DateUtils.truncate(new Date(dto.getDate()), Calendar.DAY_OF_MONTH);
        Date currentDate = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
        // Without the STUDENT_ALL_SIGNIN_EDIT permission, only today's record can be written. The
        // check uses the login user's permissions, while the record stores the userId argument.
        if(!user.getPermissions().contains(PermissionCode.STUDENT_ALL_SIGNIN_EDIT.getName())) {
            if (!DateUtils.isSameDay(currentDate, signinDate)) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权编辑历史的签到记录");
            }
        }
        StudentSignin studentSignin = studentSigninDao.getStudentSigninByDate(signinDate, student.getId());

        if (studentSignin == null) {
            studentSignin = new StudentSignin();
            studentSignin.setSigninDate(signinDate);
        }
        // Each given time must fall on the sign-in day; for example, a leave time just after
        // midnight of the next day is refused. A time that is not given leaves the stored value as
        // it was, so arrival and leave can be sent in separate calls.
        if (dto.getSigninTime() != null && !NumberUtils.LONG_ZERO.equals(dto.getSigninTime())) {
            Date signinTime = new Date(dto.getSigninTime());
            if (!DateUtils.isSameDay(signinDate, signinTime)) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "到校时间填写错误");
            }
            studentSignin.setSigninTime(signinTime);
        }
        if (dto.getLeaveTime() != null && !NumberUtils.LONG_ZERO.equals(dto.getLeaveTime())) {
            Date leaveTime = new Date(dto.getLeaveTime());
            if (!DateUtils.isSameDay(signinDate, leaveTime)) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "离校时间填写错误");
            }
            studentSignin.setLeaveTime(leaveTime);
        }

        studentSignin.setStudentId(student.getId());
        // The record keeps the last user who saved it, replacing any earlier one.
        studentSignin.setUserId(userId);

        // A record read from the DAO already has an id and a new one does not, which decides
        // between save and update.
        if (studentSignin.getId() == null) {
            //save
            studentSigninDao.save(studentSignin);
        } else {
            //update
            studentSigninDao.update(studentSignin);
        }

        return studentSignin.getId();
    }

}
