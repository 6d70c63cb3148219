package com.ixtavan.wedo.dal.edu.dao.clazz;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.edu.po.ClassStudentRecord;

import java.util.List;

/**
 * userId is a primitive long, so passing a null Long fails on unboxing.
 */
public interface ClassStudentRecordDao extends CommonDao<ClassStudentRecord>{

	/**
	 * 根据classid and userId 获取历次请假记录
	 * 
	 * @param classId
	 * @param userId
	 * @param page
	 * @return
	 */
	List<ClassStudentRecord> getStudentClassRecord(Long classId, long userId, PageDto page);
	
	
}
