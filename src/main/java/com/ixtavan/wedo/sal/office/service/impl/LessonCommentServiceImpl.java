/*
 * Records teacher feedback on whole lessons and on single students within a lesson, and reads that
 * feedback back. Both write paths first check that the lesson exists and that the caller teaches
 * it, then update the matching record or create a new one. After a student comment is written,
 * WeChat template messages go to the student's bound accounts, the parent's bound accounts, the
 * commenting teacher and the student's assistant. Each of those messages is built by getMsgParam
 * and sent through sendWechatMsg, which logs and drops failed sends.
 */
package com.ixtavan.wedo.sal.office.service.impl;

import com.ixtavan.wedo.common.enums.CommentStatus;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.office.dao.LessonCommentDao;
import com.ixtavan.wedo.dal.office.dao.TeacherStudentCommentDao;
import com.ixtavan.wedo.dal.office.dto.TeacherStudentCommentDto;
import com.ixtavan.wedo.dal.office.po.LessonComment;
import com.ixtavan.wedo.dal.office.po.TeacherStudentComment;
import com.ixtavan.wedo.dal.schedule.dao.OrgClassLessonDao;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgClassLesson;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.wechat.dao.WechatMobileDao;
import com.ixtavan.wedo.dal.wechat.po.WechatMobile;
import com.ixtavan.wedo.sal.office.dto.LessonCommentReqDto;
import com.ixtavan.wedo.sal.office.service.LessonCommentService;
import com.ixtavan.wedo.sal.wechat.dto.SendMsgRequest;
import com.ixtavan.wedo.sal.wechat.enums.WechatTemplateMsgType;
import com.ixtavan.wedo.sal.wechat.service.MsgSendService;
import com.beust.jcommander.internal.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LessonCommentServiceImpl implements LessonCommentService{

	/**
	 * Used only by sendWechatMsg, for the debug dump of each request and for the warning when a
	 * send fails.
	 */
	private static final Logger log = LoggerFactory.getLogger(LessonCommentServiceImpl.class);
	
	@Autowired
	private OrgClassLessonDao orgClassLessonDao;
	@Autowired
	private LessonCommentDao lessonCommentDao;
	@Autowired
	private OrgTeacherLessonDao orgTeacherLessonDao;
	@Autowired
	private TeacherStudentCommentDao teacherStudentCommentDao;

	@Autowired
	private MsgSendService msgSendService;
	@Autowired
	private WechatMobileDao wechatMobileDao;
	@Autowired
	private StudentDao studentDao;
	@Autowired
	private UserDao userDao;

	/**
	 * Saves or replaces the lesson-level feedback for the dto's lesson and returns the comment id.
	 * The whole method runs in one transaction that rolls back on any exception, so a failed
	 * update or save leaves nothing half-written. The caller must be among the teacherId values of
	 * the lesson's OrgTeacherLesson rows; an empty row list and a caller who is not in it both
	 * fail with the same message.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public long comment(long userId, LessonCommentReqDto dto) {
		if (dto.getLessonId()==null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR,"请选择课节");
		}
		OrgClassLesson lesson = orgClassLessonDao.getById(dto.getLessonId());
		if (lesson==null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR,"课节不存在");
		}
		List<OrgTeacherLesson> teacherLessons = orgTeacherLessonDao.getByLessonId(lesson.getId());
		if (CollectionUtils.isEmpty(teacherLessons)) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR,"老师无权反馈该课节");
		}
		// Collects the teacherId of each teacher assigned to the lesson. For example, rows for
		// teachers 5 and 9 give {5, 9}, so caller 9 passes and caller 7 is refused.
		Set<Long> teacherIds = BaseUtils.getPropertiesList(teacherLessons, "teacherId");
		if (!CollectionUtils.isEmpty(teacherIds) && teacherIds.contains(userId)) {
			LessonComment comment = lessonCommentDao.getCommentByLesson(dto.getLessonId());
			Date now = new Date();
			
			// Only one lesson comment is read per lesson, so a later submission overwrites the
			// earlier one. The dto's fields are copied in and the update time is refreshed, while
			// the creator id and create time set here on first save are not touched.
			if (comment!=null) {
				LessonCommentReqDto.toLessonComment(comment, dto);
				comment.setUpdateTime(now);
				lessonCommentDao.update(comment);
			} else{
				comment = new LessonComment();
				LessonCommentReqDto.toLessonComment(comment, dto);
				// Only a newly created comment is given the COMMENT status here; an existing one
				// keeps whatever status it has after toLessonComment.
				comment.setStatus(CommentStatus.COMMENT.getStatus());
				comment.setCreateTime(now);
				comment.setUpdateTime(now);
				comment.setCreatorId(userId);
				lessonCommentDao.save(comment);
			}
			// Returns the id held by the entity after the save or update call.
			return comment.getId();
		} else{
			throw new BusinessException(WedoErrorCode.PARAM_ERROR,"老师无权反馈该课节");
		}
	}

	/**
	 * Never returns null: a lesson without feedback yields a dto holding only the lesson id and
	 * the UNCOMMENT status, so callers can tell uncommented lessons apart without a null check. A
	 * missing lesson is an error here, unlike in the batch read below.
	 */
	@Override
	public LessonCommentReqDto getCommentDetail(long lessonId) {
		OrgClassLesson lesson = orgClassLessonDao.getById(lessonId);
		if (lesson==null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR,"课节不存在");
		}
		LessonComment comment = lessonCommentDao.getCommentByLesson(lesson.getId());
		LessonCommentReqDto dto = new LessonCommentReqDto();
		if (comment!=null) {
			LessonCommentReqDto.toDto(comment, dto);
		} else{
			dto.setLessonId(lessonId);
			dto.setStatus(CommentStatus.UNCOMMENT.getStatus());
		}
		return dto;
	}
	/**
	 * Batch read with one DAO query. Unlike getCommentDetail, it does not check that the lessons
	 * exist, and it leaves lessons without a comment out of the map instead of adding UNCOMMENT
	 * placeholders. An empty result gives an empty map, and if two comments carry the same lesson
	 * id, the later one in the list wins.
	 */
	@Override
	public Map<Long,LessonCommentReqDto> getCommentDetailAndCache(Collection<Long> lessonIds) {
		Map<Long, LessonCommentReqDto> lessonCommentReqDtoMap =  Maps.newHashMap();
		List<LessonComment> lessonCommentList =  lessonCommentDao.getCommentByLessonIds(lessonIds);
		if(CollectionUtils.isNotEmpty(lessonCommentList)){
			for (LessonComment lessonComment : lessonCommentList){
				LessonCommentReqDto lessonCommentReqDto = new LessonCommentReqDto();
				LessonCommentReqDto.toDto(lessonComment,lessonCommentReqDto);
				lessonCommentReqDtoMap.put(lessonComment.getLessonId(),lessonCommentReqDto);
			}
		}
		return lessonCommentReqDtoMap;
	}
	/**
	 * Returns null when no student comment has this id.
	 */
	@Override
	public TeacherStudentCommentDto getLessonStudentComment(long id) {
		TeacherStudentComment comment = teacherStudentCommentDao.getById(id);
		TeacherStudentCommentDto dto = null;
		if (comment!=null) {
			dto = TeacherStudentCommentDto.toDto(comment);
		}
		return dto;
	}

	/**
	 * Not wrapped in a transaction, unlike the lesson-level comment.
	 */
	@Override
	public long comment(long userId, TeacherStudentCommentDto dto) {
		if (dto.getLessonId()==null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR,"请选择课节");
		}
		OrgClassLesson lesson = orgClassLessonDao.getById(dto.getLessonId());
		if (lesson==null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR,"课节不存在");
		}
		// Membership is checked by a single DAO query rather than by loading the lesson's teacher
		// rows, as the lesson-level comment does.
		boolean isExist = orgTeacherLessonDao.isTeacherInLesson(dto.getLessonId(), userId);
		if (!isExist) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR,"老师无权对该课节做评价");
		}
		TeacherStudentComment comment = teacherStudentCommentDao.getCommentByStudentIdAndLessonId(userId, dto.getLessonId(), dto.getStudentId());
		if (comment!=null) {
			TeacherStudentCommentDto.toPo(comment, dto);
			comment.setUpdateTime(new Date());
			teacherStudentCommentDao.update(comment);
		} else{
			comment = new TeacherStudentComment();
			TeacherStudentCommentDto.toPo(comment, dto);
			comment.setTeacherId(userId);
			comment.setUpdateTime(new Date());
			comment.setCreateTime(new Date());
			teacherStudentCommentDao.save(comment);
		}
		// Sender names, and the teacher whose own notice is looked up, come from the current login
		// user, not from userId. The notices run after the write, and this method has no
		// transaction of its own. A failed send is logged inside sendWechatMsg, but an exception
		// from the lookups in the three helpers reaches the caller and is not undone by this
		// method.
		BaseLoginUser user = LoginUtil.getCurrentUser();
		sendTemplateMsgToStudent(dto.getStudentId(),user.getUserName(),dto.getComment());
		sendTemplateMsgToParent(dto.getStudentId(),user.getUserName(),dto.getComment());
		sendTemplateMsgToTeacher(dto.getStudentId(),user,dto.getComment());
		
		return comment.getId();
	}
	
	/**
	 * @param openId
	 * @param studentName		学生名
	 * @param userName			评价老师名
	 * @param content		备注信息
	 * @param templateType  	微信模板消息类型
	 */
	void sendWechatMsg(String openId, String studentName, String userName, String content, int userRole, MessageBizType bizType, WechatTemplateMsgType templateType) {
		// A blank openId is skipped without any log entry.
		if (StringUtils.isNotBlank(openId)) {
			try {
				String first = "";
				// The greeting depends on userRole. The student and parent greetings name the
				// student, and the parent greeting uses studentName both in its salutation and as
				// the child's name. The teacher and staff greetings name the commenting teacher.
				// Any other role returns without sending.
				if (userRole==UserRole.STUDENT.getRole()) {
					first = String.format("%s同学，你好,%s老师对你的课堂表现做了评价，请登录学员中心查看详情", studentName,userName);
				} else if (userRole==UserRole.PARENT.getRole()) {
					first = String.format("%s家长，您好,%s老师对%s的课堂表现做了评价，请登录家长中心查看详情", studentName,userName,studentName);
				} else if (userRole==UserRole.TEACHER.getRole()) {
					first = String.format("%s老师，您好,您对%s同学的课堂表现做了评价，详情请登录员工中心查看", userName, studentName);
				} else if (userRole==UserRole.STAFF.getRole()) {
					first = String.format("老师，您好,%s老师对%s同学的课堂表现做了评价，详情请登录老师中心查看", userName, studentName);
				} else{
					return;
				}
				
				String keyword1 = bizType.getTitle();
				// Zero-padded to at least three digits: type 7 gives WEDO-007, and type 1234 gives
				// WEDO-1234.
				String keyword2 = "WEDO-" + String.format("%03d", bizType.getType());
				String keyword3 = content;
				
				// Url and remark are passed as empty strings, so the template gets no link and no
				// remark text.
				SendMsgRequest request = getMsgParam(openId, templateType, first, keyword1, keyword2, keyword3, "", "");
				if (log.isDebugEnabled()) {
					log.debug("Send wechat message:{}", request);
				}
				msgSendService.sendMsg(request);
			} catch (Throwable e) {
				log.warn("Send wechat message to user failed, openId:{}, studentName:{}, userName:{}, content:{}",openId,studentName,userName,content,e);
			}
		}
	}
	
	/**
	 * @param studentId  
	 * @param userName  教师名或助教名
	 * @param content  备注信息
	 */
	void sendTemplateMsgToStudent(long studentId, String userName, String content) {
		//查找该学生的微信
		List<WechatMobile> wechatStudents = wechatMobileDao.getWechatMobiles(null, studentId, UserRole.STUDENT.getRole());
		// Each binding found gets its own message, so a student bound on two WeChat accounts is
		// notified twice.
		if (CollectionUtils.isNotEmpty(wechatStudents)) {
			// Each binding's userId is used as a student id. Only id and name are loaded, and a
			// binding whose userId matches no loaded student is skipped.
			Set<Long> studentIds = BaseUtils.getPropertiesList(wechatStudents, "userId");
			List<Student> students = studentDao.getByIds(studentIds, "id", "name");
			Map<Long, Student> cache = BaseUtils.listToMap(students, "id");
			for (WechatMobile wechatStudent : wechatStudents) {
				Student student = cache.get(wechatStudent.getUserId());
				if (student!=null) {
					sendWechatMsg(wechatStudent.getWeixinOpenId(), student.getName(), userName, content, UserRole.STUDENT.getRole(), MessageBizType.LESSON_COMMENT, WechatTemplateMsgType.STUDENT_NOTIFY);
				}
			}
		}
	}
	
	/**
	 * @param studentId    
	 * @param userName     教师名或助教名
	 * @param content		备注信息
	 */
	void sendTemplateMsgToParent(long studentId, String userName, String content) {
		//查找该学生对应的家长微信
		List<WechatMobile> wechatStudents = wechatMobileDao.getWechatMobiles(null, studentId, UserRole.PARENT.getRole());
		// Same steps as for the student, with the PARENT role passed to the binding lookup and to
		// the greeting. Names are still read from students keyed by each binding's userId.
		if (CollectionUtils.isNotEmpty(wechatStudents)) {
			Set<Long> studentIds = BaseUtils.getPropertiesList(wechatStudents, "userId");
			List<Student> students = studentDao.getByIds(studentIds, "id", "name");
			Map<Long, Student> cache = BaseUtils.listToMap(students, "id");
			for (WechatMobile wechatStudent : wechatStudents) {
				Student student = cache.get(wechatStudent.getUserId());
				if (student!=null) {
					sendWechatMsg(wechatStudent.getWeixinOpenId(), student.getName(), userName, content, UserRole.PARENT.getRole(), MessageBizType.LESSON_COMMENT, WechatTemplateMsgType.STUDENT_NOTIFY);
				}
			}
		}
	}
	
	/**
	 * Notifies the commenting teacher, read by the login user's id, and then the student's
	 * assistant. The student is dereferenced without a null check, so studentId must name an
	 * existing student.
	 */
	void sendTemplateMsgToTeacher(long studentId, BaseLoginUser user, String content) {
		//查找该学生的老师、助教
		Student student = studentDao.getById(studentId, "id", "name", "assistantId");
		User teacher = userDao.getById(user.getUserId(), "id", "name", "weixinOpenId");
		if (teacher!=null && StringUtils.isNotBlank(teacher.getWeixinOpenId())) {
			sendWechatMsg(teacher.getWeixinOpenId(), student.getName(), user.getUserName(), content, UserRole.TEACHER.getRole(), MessageBizType.LESSON_COMMENT, WechatTemplateMsgType.STAFF_NOTIFY);
		}
		// An assistantId of zero or less means no assistant is notified. A teacher who is also the
		// student's assistant receives two messages, one with the TEACHER role and one with the
		// STAFF role.
		if (student.getAssistantId()>0) {
			User assistant = userDao.getById(student.getAssistantId(), "id", "name", "weixinOpenId");
				if ( assistant!=null && StringUtils.isNotBlank(assistant.getWeixinOpenId())) {
					sendWechatMsg(assistant.getWeixinOpenId(), student.getName(), user.getUserName(), content, UserRole.STAFF.getRole(), MessageBizType.LESSON_COMMENT, WechatTemplateMsgType.STAFF_NOTIFY);
				}
		}
	}
	
	/**
	 * Builds the template payload. All six keys, including url and remark, are always put in the
	 * map, and their values are stored exactly as passed.
	 */
	private SendMsgRequest getMsgParam(String weixinOpenId, WechatTemplateMsgType msgType, String first, String keyword1,
			String keyword2, String keyword3, String url, String remark) {
		SendMsgRequest request = new SendMsgRequest();
		Map<String, Object> params =Maps.newHashMap();
		params.put("first", first);
		params.put("keyword1", keyword1);
		params.put("keyword2", keyword2);
		params.put("keyword3", keyword3);
		params.put("remark", remark);
		params.put("url", url);
		request.setWeixinOpenId(weixinOpenId);
		request.setTemplateType(msgType);
		request.setParams(params);
		return request;
	}
}
