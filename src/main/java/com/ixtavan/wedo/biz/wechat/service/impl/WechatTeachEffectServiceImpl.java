/*
 * Serves a teacher's view of student teach-effect records and the teacher's comments on them.
 * getTeachEffects starts from the teacher's comment rows in a one-month window, loads the matching
 * effects by id with paging, and joins in the student's name and picture. getTeachEffectDetail
 * does the same join for a single comment. teacheComment stores the comment text and sets the
 * comment to COMMENT status.
 */
package com.ixtavan.wedo.biz.wechat.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatTeachEffectInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatTeachEffectReq;
import com.ixtavan.wedo.biz.wechat.service.WechatTeachEffectService;
import com.ixtavan.wedo.common.enums.CommentStatus;
import com.ixtavan.wedo.common.enums.TeachEffectType;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.dao.TeachEffectCommentDao;
import com.ixtavan.wedo.dal.student.dao.TeachEffectDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffect;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffectComment;
import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WechatTeachEffectServiceImpl implements WechatTeachEffectService{

	@Autowired
	private TeachEffectCommentDao teachEffectCommentDao;
	@Autowired
	private TeachEffectDao teachEffectDao;
	@Autowired
	private StudentDao studentDao;
	
	
	@Override
	public List<WechatTeachEffectInfo> getTeachEffects(long teacherId, WechatTeachEffectReq dto, PageDto page) {
		
		// A missing month or year defaults to the current one. dto is changed in place, so the
		// caller sees the filled-in values.
		int thisMonth = DateUtil.getThisMonth();
		int thisYear = DateUtil.getThisYear();
		Date startTime = null;
		Date endTime = null;
		if(dto.getMonth() == null){
			dto.setMonth(thisMonth);
		}
		if(dto.getYear() == null){
			dto.setYear(thisYear);
		}
		// For the current month the window ends now rather than on the last day. Any other month
		// spans from getFirstDayOfMonth to getLastDayOfMonth of the requested year and month.
		if(dto.getMonth() == thisMonth && dto.getYear() == thisYear){
			endTime = new Date();
			startTime = BaseUtils.getFirstDayOfMonth(thisYear, thisMonth);
		}else{
			startTime = BaseUtils.getFirstDayOfMonth(dto.getYear(), dto.getMonth());
			endTime = BaseUtils.getLastDayOfMonth(dto.getYear(), dto.getMonth());
		}
		
		// The comments are not paged; page applies only to the effect query below. A comment whose
		// effect is not on that page is dropped from the result.
		List<StudentTeachEffectComment> effectComments = teachEffectCommentDao.getCommentByTeacher(teacherId, dto.getStatus(), startTime, endTime);
		if(CollectionUtils.isEmpty(effectComments)){
			return Lists.newArrayList();
		}
		Set<Long> teachEffectIds = BaseUtils.getPropertiesList(effectComments, "effectId");
		List<StudentTeachEffect> effects = teachEffectDao.getTeachEffectByIds(teachEffectIds, page);
		if(CollectionUtils.isEmpty(effects)){
			return Lists.newArrayList();
		}
		Map<Long, StudentTeachEffect> effectMap = BaseUtils.listToMap(effects, "id");
		
		Set<Long> studentIds = BaseUtils.getPropertiesList(effectComments, "studentId");
		Map<Long, Student> studentMap = Maps.newHashMap();
		if(CollectionUtils.isNotEmpty(studentIds)){
			// Only id, name and pic are loaded, since those are the only student fields used.
			List<Student> students = studentDao.getByIds(studentIds, "id", "name", "pic");
			if(CollectionUtils.isNotEmpty(students)){
				studentMap = BaseUtils.listToMap(students, "id");
			}
		}
		
		List<WechatTeachEffectInfo> datas = Lists.newArrayList();
		// Rows follow comment order, one per comment whose effect was loaded. A missing student
		// leaves the name and picture unset, and an unknown type or status code gives a null
		// label.
		for (StudentTeachEffectComment effectComment : effectComments) {
			StudentTeachEffect effect = effectMap.get(effectComment.getEffectId());
			if(effect != null){
				WechatTeachEffectInfo data = new WechatTeachEffectInfo();
				WechatTeachEffectInfo.toTeachEffectDto(effect, data);
				Student student =  studentMap.get(effectComment.getStudentId());
				if(student != null){
					data.setStudentName(student.getName());
					data.setHeadImage(student.getPic());
				}
				data.setTestTypeStr(TeachEffectType.get(data.getTestType()) == null ? null : TeachEffectType.get(data.getTestType()).getLabel());
				data.setContent(effectComment.getContent());
				data.setCommentId(effectComment.getId());
				data.setStatus(effectComment.getStatus());
				data.setStatusStr(CommentStatus.get(effectComment.getStatus()) == null ? null : CommentStatus.get(effectComment.getStatus()).getLabel());
				datas.add(data);
			}
		}
		return datas;
	}
	
	
	@Override
	public WechatTeachEffectInfo getTeachEffectDetail(long commentId) {
		StudentTeachEffectComment effectComment = teachEffectCommentDao.getById(commentId);
		if(effectComment == null){
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "测评不存在");
		}
	
		// A missing comment and a missing effect both raise the same PARAM_ERROR.
		StudentTeachEffect effect = teachEffectDao.getById(effectComment.getEffectId());
		if(effect == null){
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "测评不存在");
		}
		
		// Unlike the list, the student here is found by the effect's studentId, not the comment's,
		// and a missing student is not an error.
		Student student = studentDao.getById(effect.getStudentId());
		
		WechatTeachEffectInfo data = new WechatTeachEffectInfo();
		WechatTeachEffectInfo.toTeachEffectDto(effect, data);
		data.setCommentId(effectComment.getId());
		if(student != null){
			data.setStudentName(student.getName());
			data.setHeadImage(student.getPic());
		}
		data.setTestTypeStr(TeachEffectType.get(data.getTestType()) == null ? null : TeachEffectType.get(data.getTestType()).getLabel());
		data.setContent(effectComment.getContent());
		data.setStatus(effectComment.getStatus());
		data.setStatusStr(CommentStatus.get(effectComment.getStatus()) == null ? null : CommentStatus.get(effectComment.getStatus()).getLabel());
		
		return data;
	}
	
	/**
	 * rollbackFor Exception also rolls back on checked exceptions. The update writes only content
	 * and status, so other columns keep their stored values. The earlier status is not checked, so
	 * a second call overwrites the earlier content.
	 */
	@Transactional(rollbackFor=Exception.class)
	@Override
	public long teacheComment(long commnetId, String content) {
		StudentTeachEffectComment effectComment = teachEffectCommentDao.getById(commnetId);
		if(effectComment == null){
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "测评不存在");
		}
		effectComment.setContent(content);
		effectComment.setStatus(CommentStatus.COMMENT.getStatus());
		teachEffectCommentDao.update(effectComment, "content", "status");
		return effectComment.getId();
	}
}
