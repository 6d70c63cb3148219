/*
 * Reads one page of class records for a student's enrolled course through the DAO and turns each
 * row into a DTO. The DTO gets the creation time as epoch milliseconds, the label of its record
 * type, and its content taken from the record content. An empty or null DAO result gives an empty
 * list.
 */
package com.ixtavan.wedo.sal.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.ClassStudentRecordType;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassStudentRecordDao;
import com.ixtavan.wedo.dal.edu.po.ClassStudentRecord;
import com.ixtavan.wedo.sal.dto.ClassStudentRecordDto;
import com.ixtavan.wedo.sal.service.ClassStudentRecordService;
import com.beust.jcommander.internal.Lists;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClassStudentRecordServiceImpl implements ClassStudentRecordService {

	@Autowired
	private ClassStudentRecordDao classStudentRecordDao;
	
	@Override
	public List<ClassStudentRecordDto> getStudentClassRecord(Long studentId, long enrollCourseId, PageDto pageDto) {
		List<ClassStudentRecordDto> data = Lists.newArrayList();
		List<ClassStudentRecord> result = classStudentRecordDao.getStudentClassRecord(studentId, enrollCourseId, pageDto);
		if(CollectionUtils.isNotEmpty(result)){
			ClassStudentRecordDto target = null;
			for(ClassStudentRecord source : result){
				target = new ClassStudentRecordDto();
				// createTime is excluded because the record holds a Date, while the DTO receives
				// the millisecond value set on the next line.
				BeanUtils.copyProperties(source, target, "createTime");
				target.setCreateTime(source.getCreateTime().getTime());
				target.setTypeStr(ClassStudentRecordType.get(source.getType()).getLabel());
				// recordContent was already copied onto the DTO by copyProperties, so content is
				// filled from the target rather than the source.
				target.setContent(target.getRecordContent());
				data.add(target);
			}
		}
		return data;
	}
}
