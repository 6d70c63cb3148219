/*
 * Declares three parameterless jobs: two follow-up expiry checks on clues and one student-status
 * sync.
 */
package com.ixtavan.wedo.biz.student.service;

public interface ClueTaskService {
    //  判断没有二次跟进的线索进行退回销售
	public void checkFirtFollowExpirt();
    //  判断二次跟进过期的线索进行退回销售
	public void checkFollowExpirt();
    //  同步学生的状态为在读学员
    public void syncStudentStatus();
}
