/*
 * Stores and reads a student's exam plans through StudentExamPlanDao. Saving never updates a row
 * in place: an existing plan is deleted and a new row is inserted, with the plan list serialized
 * to JSON into content. The read methods pass each loaded plan through StudentExamPlan.toDto
 * before returning it.
 */
package com.ixtavan.wedo.sal.student.service.impl;

import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.dal.student.dao.StudentExamPlanDao;
import com.ixtavan.wedo.dal.student.po.StudentExamPlan;
import com.ixtavan.wedo.sal.student.service.StudentExamPlanService;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StudentExamPlanServiceImpl implements StudentExamPlanService{
    @Autowired
    private StudentExamPlanDao studentExamPlanDao;

    /**
     * A positive id is deleted first and then cleared, so saving an existing plan returns a new
     * id. A null plan throws BusinessException.
     */
    @Override
    public Long saveOrUpdate(StudentExamPlan plan) {
        if (plan != null) {
            Long id = plan.getId();
            if (id != null && id > 0) {
                studentExamPlanDao.delById(id);
            }
            plan.setId(null);
            plan.setContent(JacksonUtil.obj2Str(plan.getPlans()));
            plan.setCreateTime(new Date());
            studentExamPlanDao.save(plan, new String[]{});
            return plan.getId();
        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请填写学习计划");
    }

    @Override
    public StudentExamPlan getExamPlanDetail(long id) {
        StudentExamPlan plan = studentExamPlanDao.getById(id, new String[]{});
        if (plan != null) {
            // An id that matches no plan returns null without any conversion.
            StudentExamPlan.toDto(plan);
        }
        return plan;
    }

    @Override
    public List<StudentExamPlan> getStudentExamPlans(long studentId) {
        // An empty or null result is returned as it is.
        List<StudentExamPlan> plans = studentExamPlanDao.getStudentExamPlans(studentId);
        if (CollectionUtils.isNotEmpty(plans)) {
            for (StudentExamPlan plan : plans) {
                StudentExamPlan.toDto(plan);
            }
        }
        return plans;
    }
}
