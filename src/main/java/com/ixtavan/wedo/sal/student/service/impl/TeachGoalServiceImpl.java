/*
 * Reads and saves a student's teaching goal through TeachGoalDao, which looks up the goal by
 * student. getStudentTeachGoal copies the stored goal into a response and adds a Chinese label
 * saying whether the student joined the score-guarantee agreement; it returns null when no goal is
 * found. addStudentTeachGoal first checks that the student exists, then inserts a new goal or
 * overwrites the one found. Repeated calls for the same student therefore update that goal instead
 * of adding another.
 */
package com.ixtavan.wedo.sal.student.service.impl;

import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.dao.TeachGoalDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentTeachGoal;
import com.ixtavan.wedo.sal.student.dto.teach.TeachGoalBase;
import com.ixtavan.wedo.sal.student.dto.teach.TeachGoalResp;
import com.ixtavan.wedo.sal.student.service.TeachGoalService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TeachGoalServiceImpl implements TeachGoalService {

    @Autowired
    private TeachGoalDao teachGoaldDao;
    @Autowired
    private StudentDao studentDao;

    @Override
    @Transactional(readOnly = true)
    public TeachGoalResp getStudentTeachGoal(long studentId) {
        StudentTeachGoal teachGoal = teachGoaldDao.getTeachGoalByStudent(studentId);
        TeachGoalResp studentTeachGoalResp = new TeachGoalResp();
        if (teachGoal != null) {
            TeachGoalResp.toDto(teachGoal, studentTeachGoalResp);
            // An isAssure equal to YES's type gives the joined label; any other value gives the
            // not-joined label.
            if (studentTeachGoalResp.getIsAssure() == YesOrNoType.YES.getType()) {
                studentTeachGoalResp.setIsAssureStr("已经参加保分协议");
            } else {
                studentTeachGoalResp.setIsAssureStr("未参加保分协议");
            }
            return studentTeachGoalResp;
        }
        return null;
    }

    /**
     * Rejects a null or unknown student with PARAM_ERROR before touching any goals. A new goal
     * records the current user as creator and sets both timestamps. An existing goal only has its
     * fields copied and updateTime refreshed, so it keeps its creator and createTime. Either way,
     * the goal's id is returned.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public long addStudentTeachGoal(TeachGoalBase teachGoal) {
        // The login user is read up front but used only when creating a new goal.
        BaseLoginUser user = LoginUtil.getCurrentUser();
        if (teachGoal.getStudentId() == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员为空");
        }
        Student student = studentDao.getStudentById(teachGoal.getStudentId());
        if (student == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
        }
        StudentTeachGoal studentTeachGoal = teachGoaldDao.getTeachGoalByStudent(student.getId());
        if (studentTeachGoal == null) {
            studentTeachGoal = new StudentTeachGoal();
            TeachGoalBase.toTeachGoal(studentTeachGoal, teachGoal);
            studentTeachGoal.setCreateTime(new Date());
            studentTeachGoal.setUpdateTime(new Date());
            studentTeachGoal.setCreatorId(user.getUserId());
            teachGoaldDao.save(studentTeachGoal, new String[] {});
        } else {
            TeachGoalBase.toTeachGoal(studentTeachGoal, teachGoal);
            studentTeachGoal.setUpdateTime(new Date());
            teachGoaldDao.update(studentTeachGoal, new String[] {});
        }
        return studentTeachGoal.getId();
    }
}
