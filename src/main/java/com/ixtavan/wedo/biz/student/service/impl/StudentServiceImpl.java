/*
 * Manages students and sales clues for back-office users and WeChat entry pages. It serves detail
 * and header views of one student, edits gated by permission checks, list queries scoped to what
 * the caller may see, imports, and bulk reassignment to an adviser, TMK or assistant; reassignment
 * writes follow-up comments, operation records and notifications. Edits and reassignments share
 * one permission ladder: full student access, then the caller's schools, then students owned by
 * the caller's subordinates. Before a class's roster query runs, joinBefore validates the class
 * and getClassStudentIds combines enrollment and refund data with the class's locked courses.
 */
package com.ixtavan.wedo.biz.student.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.student.dto.StudentImportReqDto;
import com.ixtavan.wedo.biz.student.dto.StudentTitleRespDto;
import com.ixtavan.wedo.biz.student.service.StudentService;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.enums.DataStatusType;
import com.ixtavan.wedo.common.enums.FollowType;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.JoinLessonType;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.enums.PayType;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.StudentBrowseType;
import com.ixtavan.wedo.common.enums.StudentStatus;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.common.enums.schedule.LessonStatus;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.common.util.PropertiesReader;
import com.ixtavan.wedo.common.util.encrypt.EncryptUtils;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.dao.impl.course.ClassCourse;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.dal.finance.dao.EnrollCourseDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollRecordDao;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.finance.po.EnrollCourse;
import com.ixtavan.wedo.dal.finance.po.EnrollRecord;
import com.ixtavan.wedo.dal.schedule.dao.OrgTeacherLessonDao;
import com.ixtavan.wedo.dal.schedule.po.OrgTeacherLesson;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.dao.UserSchoolDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.wechat.dao.WechatMobileDao;
import com.ixtavan.wedo.dal.wechat.po.WechatMobile;
import com.ixtavan.wedo.sal.common.service.UserCommonService;
import com.ixtavan.wedo.sal.message.service.MessageSendService;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
import com.ixtavan.wedo.sal.student.dto.ClueAddReqDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseInfoDto;
import com.ixtavan.wedo.sal.student.dto.StudentListReqDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;
import com.ixtavan.wedo.sal.student.dto.wechat.WechatStudentListDto;
import com.ixtavan.wedo.sal.student.service.StudentCommonService;
import com.ixtavan.wedo.sal.wechat.dto.RequestToken;
import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StudentServiceImpl implements StudentService {

    private static final Logger log = LoggerFactory.getLogger(StudentServiceImpl.class);

    @Autowired
    private StudentDao studentDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private SchoolDao schoolDao;
    @Autowired
    private SubjectDao subjectDao;

    /**
     * Shared student helper: validates edit input (saveBefore), runs the filtered list query,
     * wraps Student rows into list DTOs and flags repeated clues or students.
     */
    @Resource
    private StudentCommonService studentCommonService;
    @Autowired
    private UserCommonService userCommonService;
    @Autowired
    private UserSchoolDao userSchoolDao;
    @Autowired
    private EnrollRecordDao enrollRecordDao;
    @Autowired
    private EnrollStudentLessonDao enrollStudentLessonDao;
    @Autowired
    private EnrollCourseDao enrollCourseDao;
    @Autowired
    private CourseDao courseDao;
    @Autowired
    private ClassCourseDao classCourseDao;
    @Autowired
    private ClassCourseDetailDao classCourseDetailDao;
    @Autowired
    private ClassDao classDao;
    
    @Autowired
    private WechatMobileDao wechatMobileDao;

    @Autowired
    private StudentCommentDao studentCommentDao;

    @Autowired
    private OpRecordService opRecordService;

    /**
     * Used only by sendInternalMsg to push allocation notices to the staff assigned to a student.
     */
    @Autowired
    private MessageSendService messageSenderService;
    @Autowired
    private OrgTeacherLessonDao orgTeacherLessonDao;
    
    /**
     * Builds the full detail view of one student. Each related user, the school and the subject
     * are looked up by id and turned into a display name, which stays null when the lookup finds
     * nothing. It also adds the end time of the current or next lesson, the enrolled course count
     * and a yes/no label for whether the student's mobile has a student-role WeChat binding. An
     * unknown id throws PARAM_ERROR.
     */
    @Override
	@Transactional(readOnly = true)
	public StudentListResponseDto detailStudentInfo(long id) {
		Student student = studentDao.getStudentById(id);
		if (student == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
		}
		StudentListResponseDto studentListResponseDto = new StudentListResponseDto();
		StudentListResponseDto.toDto(student, studentListResponseDto);
		// Each user lookup asks only for the "name" column, because only the name is copied into
		// the response.
		User creator = userDao.getUserById(student.getCreatorId(), new String[] { "name" });
		User tmkUser = userDao.getUserById(student.getTmkId(), new String[] { "name" });
		User adviser = userDao.getUserById(student.getAdviserId(), new String[] { "name" });
		User assistant = userDao.getUserById(student.getAssistantId(), new String[] { "name" });
		School school = schoolDao.querySchoolById(student.getSchoolId(), new String[] { "name" });
		Subject subject = subjectDao.getSujectById(student.getSubjectId());
		studentListResponseDto.setCreatorName(creator == null ? null : creator.getName());
		studentListResponseDto.setTmkName(tmkUser == null ? null : tmkUser.getName());
		studentListResponseDto.setAdviserName(adviser == null ? null : adviser.getName());
		studentListResponseDto.setAssistantName(assistant == null ? null : assistant.getName());
		studentListResponseDto.setSchoolName(school == null ? null : school.getName());
		studentListResponseDto.setSubjectName(subject == null ? null : subject.getName());
		// The search starts at the beginning of today, so a lesson that already ended earlier
		// today can still be returned.
		studentListResponseDto.setLastestLessonTime(getLastestLessonTime(id,BaseUtils.getStartOfDay(new Date())));
		
		studentListResponseDto.setCourseCount(enrollCourseDao.getTotalCountEnrollCourse(id));
		// The binding is matched on both the student's mobile and the student id, with the STUDENT
		// role; any match at all sets the label to YES.
		List<WechatMobile> studentWechats = wechatMobileDao.getWechatMobiles(
				student.getMobile(), id, UserRole.STUDENT.getRole());
		if (CollectionUtils.isNotEmpty(studentWechats)) {
			studentListResponseDto.setHasBindWechatStr(YesOrNoType.YES.getLabel());
		} else {
			studentListResponseDto.setHasBindWechatStr(YesOrNoType.NO.getLabel());
		}
		return studentListResponseDto;
	}
    //*****查询最近的课时，再根据课时ID获取结束时间
    Long getLastestLessonTime(Long studentId,String time) {
    	// Returns the end time, in epoch milliseconds, of the lesson that classCourseDetailDao
    	// picks for this student from the given start-of-day string. It returns null when no
    	// lesson id comes back, when the id is zero or negative, or when no teacher-lesson row
    	// exists for it.
    	Long lessonId = classCourseDetailDao.getLastestLesson(studentId, time);
    	if(lessonId!=null&&lessonId.longValue()>0) {//****找到当前（或最新）
    		List<OrgTeacherLesson> lessons = orgTeacherLessonDao.getByLessonId(lessonId);
    		if(CollectionUtils.isNotEmpty(lessons)) {
    			// When several teacher rows share the lesson id, only the first one's end time is
    			// used.
    			return lessons.get(0).getEndTime().getTime();
    		}
    	}
    	
    	return null;
    }

    /**
     * Edits a student from the caller's own list. The caller must be a normal user, the DTO must
     * pass saveBefore and carry an existing student id, and the caller must pass
     * checkUserDoStudentPermission for that student. Runs in one transaction, so any exception
     * also undoes the follow-up comment written below.
     */
    @Override
	@Transactional(rollbackFor = Exception.class)
	public long editMyStudentInfo(StudentBaseDto dto) {
		BaseLoginUser loginUser = LoginUtil.getCurrentUser();// 获取当前用户
		User user = userDao.getNormalUserById(loginUser.getUserId());
		if (user == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户不合法");
		}
		// Field validation runs before the id check, so a DTO with both a bad field and no id
		// fails on the field error.
		studentCommonService.saveBefore(dto);// 验证传入字段

		if (dto.getId() == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择学员");
		}
		Student student = studentDao.getStudentById(dto.getId());
		if (student == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
		}
		// 判断当前用户是否拥有权限处理该条线索
		checkUserDoStudentPermission(user, student, loginUser.getPermissions(), ClueType.PRIVATE.getType());

		// This must run before ClueAddReqDto.toStudent copies the DTO onto the entity. Afterwards
		// the student's intermediary name would already equal the DTO's, and the change would
		// never be detected. A comment is written only when recommending and an intermediary are
		// both flagged BizConf.TRUE and a non-blank name differs from the stored one.
		if (dto.getCanRecommend() == BizConf.TRUE && dto.getHasIntermediary() == BizConf.TRUE
				&& StringUtils.isNotBlank(dto.getIntermediaryName())
				&& !dto.getIntermediaryName().equals(student.getIntermediaryName())) {
			// 添加跟进记录
			student.setIntermediaryName(dto.getIntermediaryName());
			// The intermediary name is set on the entity first because addStudentComment builds
			// its text from the student object.
			this.addStudentComment(student);
		}
		// The DTO is copied over the loaded entity, so the intermediary name set above is
		// overwritten by the DTO's value. The entity is then saved with a fresh update time.
		ClueAddReqDto.toStudent(dto, student);
		student.setUpdateTime(new Date());
		studentDao.update(student, new String[] {});

		return student.getId();
	}
    
    /**
     * Writes one follow-up comment of the form "【caller】推荐线索【student】到中介【intermediary】" through
     * newStudentComment. It reads the caller's name from LoginUtil, so it needs a logged-in
     * request.
     */
    void addStudentComment(Student student) {
		String userName = LoginUtil.getCurrentUser().getUserName();
		String comment = "【" + userName + "】推荐线索【" + student.getName() + "】到中介【"
				+ student.getIntermediaryName() + "】";
		studentCommentDao.save(newStudentComment(student.getId(), comment), new String[] {});
	}
    
    /**
     * Edits a student from the all-students view. It follows the same steps as editMyStudentInfo,
     * plus a school check: without STUDENT_ALL_ALL, the student's school must be one of the
     * caller's schools. The general permission ladder then runs after that.
     */
    @Override
	@Transactional(rollbackFor = Exception.class)
	public long editAllStudentInfo(StudentBaseDto dto) {
		BaseLoginUser loginUser = LoginUtil.getCurrentUser();// 获取当前用户
		User user = userDao.getNormalUserById(loginUser.getUserId());
		if (user == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户不合法");
		}
		List<Long> shoolIds = userSchoolDao.getSchoolIdsByUserId(user.getId());
		studentCommonService.saveBefore(dto);// 验证传入字段

		if (dto.getId() == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择学员");
		}
		Student student = studentDao.getStudentById(dto.getId());
		if (student == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
		}

		// Example: a caller with schools [3, 4] and no STUDENT_ALL_ALL editing a student of school
		// 5 is refused here. This happens even if the student belongs to a subordinate, which the
		// later ladder would have accepted.
		if (!loginUser.getPermissions().contains(PermissionCode.STUDENT_ALL_ALL.getName())) {
			if (CollectionUtils.isEmpty(shoolIds) || !shoolIds.contains(student.getSchoolId())) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该学员");
			}
		}
		// 判断当前用户是否拥有权限处理该条线索
		checkUserDoStudentPermission(user, student, loginUser.getPermissions(), ClueType.OCEAN.getType());

		// Same rule as in editMyStudentInfo: the comparison must come before the DTO copy, or no
		// intermediary change could be seen.
		if (dto.getCanRecommend() == BizConf.TRUE && dto.getHasIntermediary() == BizConf.TRUE
				&& StringUtils.isNotBlank(dto.getIntermediaryName())
				&& !dto.getIntermediaryName().equals(student.getIntermediaryName())) {
			// 添加跟进记录
			student.setIntermediaryName(dto.getIntermediaryName());
			this.addStudentComment(student);
		}
		ClueAddReqDto.toStudent(dto, student);
		student.setUpdateTime(new Date());
		studentDao.update(student, new String[] {});

		return student.getId();
	}
    
    /**
     * Builds the compact header for one student: identity, school, assistant, labels for gender,
     * browse type and data status, student and parent WeChat binding flags, enrolled course names,
     * and money totals. Enum labels stay null, or unset for data status, when the stored code has
     * no matching enum.
     */
    @Override
	@Transactional(readOnly = true)
	public StudentTitleRespDto titleStudentInfo(long id) {
		Student student = studentDao.getStudentById(id);
		if (student == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
		}
		StudentTitleRespDto studentTitleRespDto = new StudentTitleRespDto();
		studentTitleRespDto.setId(student.getId());
		studentTitleRespDto.setName(student.getName());
		studentTitleRespDto.setMobile(student.getMobile());
		studentTitleRespDto.setGender(student.getGender());
		studentTitleRespDto.setGenderStr(GenderType.get(student.getGender()) == null ? null
				: GenderType.get(student.getGender()).getLabel());
		studentTitleRespDto.setSchoolId(student.getSchoolId());
		School school = schoolDao.querySchoolById(student.getSchoolId(), new String[] { "name" });
		studentTitleRespDto.setSchoolName(school == null ? null : school.getName());
		studentTitleRespDto.setAssistantId(student.getAssistantId());
		User user = userDao.getUserById(student.getAssistantId(), new String[] { "name" });
		studentTitleRespDto.setAssistantName(user == null ? null : user.getName());
		studentTitleRespDto.setBrowseType(student.getBrowseType());
		studentTitleRespDto.setBrowseTypeStr(StudentBrowseType.getByType(student.getBrowseType()) == null ? null
				: StudentBrowseType.getByType(student.getBrowseType()).getLable());
		studentTitleRespDto.setOneCourseAccount(student.getOneCourseAccount());
		studentTitleRespDto.setStatus(student.getStatus());
		studentTitleRespDto.setDataStatus(student.getDataStatus());
		DataStatusType dataStatusType = DataStatusType.get(student.getDataStatus());
		if(dataStatusType !=null) {
			studentTitleRespDto.setDataStatusStr(dataStatusType.getLabel());
		}
		// 获取是否有绑定微信
		List<WechatMobile> studentWechats = wechatMobileDao.getWechatMobiles(
				student.getMobile(), id, UserRole.STUDENT.getRole());
		if (CollectionUtils.isNotEmpty(studentWechats)) {
			studentTitleRespDto.setBindWechatStr("已绑定");
			studentTitleRespDto.setBindWechat(YesOrNoType.YES.getType());
		} else {
			studentTitleRespDto.setBindWechatStr("未绑定");
			studentTitleRespDto.setBindWechat(YesOrNoType.NO.getType());
		}

		// Parent bindings are searched by student id alone with a null mobile, because a parent
		// binds with their own number, not the student's.
		List<WechatMobile> parentWechats = wechatMobileDao.getWechatMobiles(
				null, id, UserRole.PARENT.getRole());
		if (CollectionUtils.isNotEmpty(parentWechats)) {
			studentTitleRespDto.setParentBindWechatStr("已绑定");
			studentTitleRespDto.setParentBindWechat(YesOrNoType.YES.getType());
		} else {
			studentTitleRespDto.setParentBindWechatStr("未绑定");
			studentTitleRespDto.setParentBindWechat(YesOrNoType.NO.getType());
		}
		// Course names come from a chain of lookups: enrollment records, then their enrolled
		// courses, then Course rows. Example: records {100, 101} whose enrolled courses point at
		// courses 10 and 11 give "name10,name11". If any step comes back empty, courseNames stays
		// unset.
		List<EnrollRecord> enrollRecordList = enrollRecordDao
				.searchEnrollRecordByStudentIds(Sets.newHashSet(student.getId()));
		if (CollectionUtils.isNotEmpty(enrollRecordList)) {
			Set<Long> enrollRecordIds = BaseUtils
					.getPropertiesList(enrollRecordList, "id");
			List<EnrollCourse> enrollCourseList = enrollCourseDao
					.getEnrollCourseByPagination(enrollRecordIds, null);
			if (CollectionUtils.isNotEmpty(enrollCourseList)) {
				Set<Long> courseId = BaseUtils.getPropertiesList(
						enrollCourseList, "courseId");
				List<Course> courseList = courseDao.getByIds(courseId,
						new String[] { "id", "name" });
				if (CollectionUtils.isNotEmpty(courseList)) {
					List<String> courseNames = Lists.newArrayList();
					for (Course course : courseList) {
						courseNames.add(course.getName());
					}
					studentTitleRespDto.setCourseNames(BaseUtils.listToStr(courseNames, ","));
				}
			}
		}
		// Both totals come back as long values. Each is divided by BizConf.ONE_YUAN_TO_FEN and
		// kept to two decimal places for display.
		long totalPrice = enrollRecordDao.searchPriceOfStudent(student.getId());
		long totalConsumerPrice = enrollStudentLessonDao.getTotalConsumPrice(
				student.getId());
		studentTitleRespDto.setTotalPrice(BaseUtils.divided(totalPrice, BizConf.ONE_YUAN_TO_FEN, 2));
		studentTitleRespDto
				.setTotalConsumerPrice(BaseUtils.divided(totalConsumerPrice, BizConf.ONE_YUAN_TO_FEN, 2));
		return studentTitleRespDto;
	}

	/**
	 * Lists students owned by the caller or anyone below them. The owner ids are the ids of the
	 * caller's subordinates plus the caller's own id, so a user with no subordinates still sees
	 * their own students. When checkRepeat is true, each result row is marked for duplicates.
	 */
	@Override
    @Transactional(readOnly=true)
    public List<StudentListResponseDto> getMyStudentsList(StudentListReqDto dto, boolean checkRepeat, PageDto page) {
        BaseLoginUser user = LoginUtil.getCurrentUser();

        Set<Long> userIds = Sets.newHashSet();
        List<User> users = userCommonService.getSubordinateList(user.getUserId());
        if (CollectionUtils.isNotEmpty(users)) {
            userIds = BaseUtils.getPropertiesList(users, "id");
        }
        userIds.add(user.getUserId());

        dto.setUserIds(userIds);
        // Clears any school filter the request may carry, so this view is limited by ownership
        // only.
        dto.setUserSchoolIds(null);
        List<StudentListResponseDto> dtos = studentCommonService.getStudentListByParams(dto, page);
         if (checkRepeat) {
            studentCommonService.checkClueOrStudentRepeat(dtos);
         }
        return dtos;
    }

    /**
     * Lists students at the widest scope the caller's permissions allow, then optionally marks
     * duplicates. STUDENT_ALL_ALL clears both filters. STUDENT_ALL_SCHOOL filters by the caller's
     * schools together with the caller's and subordinates' ids. Any other caller gets the same
     * owner-only filter as getMyStudentsList.
     */
    @Override
    @Transactional(readOnly=true)
    public List<StudentListResponseDto> getAllStudentList(StudentListReqDto dto, boolean checkRepeat, PageDto page) {
        BaseLoginUser user = LoginUtil.getCurrentUser();
        List<StudentListResponseDto> dtos = Lists.newArrayList();
		dto.setUserSchoolIds(null);
        Set<Long> userIds = Sets.newHashSet();
		// Example: a caller with STUDENT_ALL_SCHOOL, schools [3], id 9 and subordinates {12, 15}
		// queries with userSchoolIds [3] and userIds {9, 12, 15}. How the two filters combine is
		// up to getStudentListByParams.
		if (user.getPermissions().contains(PermissionCode.STUDENT_ALL_ALL.getName())) {
			dto.setUserIds(null);
		} else if (user.getPermissions().contains(PermissionCode.STUDENT_ALL_SCHOOL.getName())) {
			//按当前用户所属学校，以及下属和自己查询
			dto.setUserSchoolIds(userSchoolDao.getSchoolIdsByUserId(user.getUserId()));
			List<User> users = userCommonService.getSubordinateList(user.getUserId());
			if (CollectionUtils.isNotEmpty(users)) {
				userIds = BaseUtils.getPropertiesList(users, "id");
			}
			userIds.add(user.getUserId());
			dto.setUserIds(userIds);
		}else{
			//获取当前用户下属和自己
			List<User> users = userCommonService.getSubordinateList(user.getUserId());
			if (CollectionUtils.isNotEmpty(users)) {
				userIds = BaseUtils.getPropertiesList(users, "id");
			}
			userIds.add(user.getUserId());
			dto.setUserIds(userIds);
		}

        dtos = studentCommonService.getStudentListByParams(dto, page);
        
        if (checkRepeat) {
			studentCommonService.checkClueOrStudentRepeat(dtos);
        }
        return dtos;
    }

    /**
     * Loads students by a comma-separated id string and wraps them into list rows. A blank string,
     * or ids that match no student, return an empty list.
     */
    @Override
    @Transactional(readOnly=true)
    public List<StudentListResponseDto> getStudentListByIds(String ids, boolean checkRepeat) {
        if (StringUtils.isBlank(ids)) {
            return Lists.newArrayList();
        }
        Set<Long> studentIds = Sets.newHashSet();
        // split by ","
        if (StringUtils.isNoneBlank(ids)) {
            // String.split drops trailing empty pieces, so "1,2,2," yields {1, 2}. A non-numeric
            // or empty inner piece, as in "1,,2", makes Long.parseLong throw
            // NumberFormatException, which is not caught here.
            String[] studentStr = ids.split(",");
            for (String idStr : studentStr) {
                studentIds.add(Long.parseLong(idStr));
            }
        }
        List<Student> students = studentDao.getStudentByIds(studentIds);
        if (CollectionUtils.isEmpty(students)) {
            return Lists.newArrayList();
        }

        List<StudentListResponseDto> dtos =  studentCommonService.wrapResult(students);

        if (checkRepeat) {
        	studentCommonService.checkClueOrStudentRepeat(dtos);
        }
        return dtos;
    }

    /**
     * Saves one imported row as a new Student and records the given creator and the current time.
     * It joins an outer transaction if one is active, so a failure rolls back with the whole
     * import.
     */
    @Override
    @Transactional(rollbackFor=Exception.class, propagation=Propagation.REQUIRED)
    public void importStudentInfos(StudentImportReqDto dto, Long creatorId) {
        Student student = new Student();
        StudentImportReqDto.toStudent(dto, student);

        // The status is forced to STUDENT after the DTO copy, so imported rows are always
        // students, never clues, whatever the DTO held.
        student.setStatus(ClueStatus.STUDENT.getStatus());
        student.setCreatorId(creatorId);
        student.setCreateTime(new Date());

        studentDao.save(student, new String[] {});
    }

    /**
     * Reassigns a comma-separated set of students to an adviser. The steps run in order: the
     * target must exist and hold the ADVISER role, the ids are parsed and must all exist, the
     * caller must pass the permission check for every student, and only then does the bulk update
     * run. After that, each student gets a follow-up comment, an operation record and a
     * notification.
     */
    @Override
    @Transactional(rollbackFor=Exception.class)
    public void allocStudentToAdviser(String ids, long userId, int clueType) {
        User user = userDao.getUserById(userId, new String[] {});
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "课程顾问不存在");
        }
        if (!userCommonService.isRoleTypeUser(user.getId(), RoleType.ADVISER.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户非课程顾问");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        // The count is compared with the size of the de-duplicated set. Input "3,3,5" gives {3,
        // 5}, so two matching rows are required; if any id is unknown, nothing is reassigned.
        int count = studentDao.getStudentCountByIds(idSet);
        if (count != idSet.size()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索错误");
        }

        // 判断当前用户是否拥有权限处理该条线索
        this.checkUserDoCluePermission(idSet, clueType);

        // The assignment runs before the students are reloaded, so the notification receivers read
        // in sendInternalMsg already include the new adviser.
        studentDao.allocationStudentToAdviser(idSet, user.getId());

        // 添加跟进记录
        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        List<Student> students = this.studentDao.getByIds(idSet, new String[]{});
        List<StudentComment> studentComments = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(students)) {
            for (Student student : students) {
                String content = "【" + currUser.getUserName() + "】将学员【" + student.getName() + "】分配给课程顾问【" + user.getName() + "】";
                StudentComment studentComment = this.newStudentComment(student.getId(), content);
                studentComments.add(studentComment);
                // A new empty receiver set is passed for each student, so receivers do not carry
                // over from one student's notice to the next.
                this.sendInternalMsg(Sets.newHashSet(), student, MessageBizType.ALLOT_STUDENT_TO_CC, content);
            }
        }
        if (CollectionUtils.isNotEmpty(studentComments)) {
            this.studentCommentDao.saveAll(studentComments, new String[] {});
        }
    }

    /**
     * Creates an unsaved follow-up comment of type OTHERS with the given text. It is marked not
     * deleted, not a milestone and not sent to WeChat, with zero talk time, empty storage and
     * audio fields, and user id -1 (NumberUtils.LONG_MINUS_ONE) instead of the caller's id.
     * Callers save it themselves, one at a time or in a batch.
     */
    StudentComment newStudentComment(Long studentId, String content) {
        StudentComment studentComment = new StudentComment();
        Date now = new Date();
        studentComment.setContent(content);
        studentComment.setCreateTime(now);
        studentComment.setFollowType(FollowType.OTHERS.getType());
        studentComment.setIsDel(DeleteStatus.NORMAL.getValue());
        studentComment.setIsMilestone(BizConf.FALSE);
        studentComment.setIsSendWechat(BizConf.FALSE);
        studentComment.setStorageIds("");
        studentComment.setStudentId(studentId);
        studentComment.setTalkDuration(0L);
        studentComment.setUserId(NumberUtils.LONG_MINUS_ONE);
        studentComment.setAudioIds("");
        studentComment.setAudioUrl("");
        return studentComment;
    }

    /**
     * Same flow as allocStudentToAdviser, with the target checked for the TMK role. It uses the
     * TMK assignment update, TMK comment wording and the ALLOT_STUDENT_TO_TMK message type.
     */
    @Override
    @Transactional(rollbackFor=Exception.class)
    public void allocStudentToTmk(String ids, long userId, int clueType) {
        User user = userDao.getUserById(userId, new String[] {});
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "TMK不存在");
        }
        if (!userCommonService.isRoleTypeUser(user.getId(), RoleType.TMK.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户非TMK");
        }

        Set<Long> idSet = transferIdFromIds(ids);

        int count = studentDao.getStudentCountByIds(idSet);
        if (count != idSet.size()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索错误");
        }

        // 判断当前用户是否拥有权限处理该条线索
        this.checkUserDoCluePermission(idSet, clueType);

        studentDao.allocationStudentToTmk(idSet, user.getId());

        // 添加跟进记录
        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        List<Student> students = this.studentDao.getByIds(idSet, new String[]{});
        List<StudentComment> studentComments = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(students)) {
            for (Student student : students) {
                String content = "【" + currUser.getUserName() + "】将学员【" + student.getName() + "】分配给TMK【" + user.getName() + "】";
                StudentComment studentComment = this.newStudentComment(student.getId(), content);
                studentComments.add(studentComment);
                this.sendInternalMsg(Sets.newHashSet(), student, MessageBizType.ALLOT_STUDENT_TO_TMK, content);
            }
        }
        if (CollectionUtils.isNotEmpty(studentComments)) {
            this.studentCommentDao.saveAll(studentComments, new String[] {});
        }
    }

    /**
     * Same flow as allocStudentToAdviser, with the target checked for the ASSISTANT role. It uses
     * the assistant assignment update, assistant comment wording and the
     * ALLOT_STUDENT_TO_ASSISTANT message type.
     */
    @Override
    @Transactional(rollbackFor=Exception.class)
    public void allocStudentToAssistant(String ids, long userId, int clueType) {
        User user = userDao.getUserById(userId, new String[] {});
        if (user == null) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "助教不存在");
        }
        if (!userCommonService.isRoleTypeUser(user.getId(), RoleType.ASSISTANT.getName())) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户非助教");
        }

        Set<Long> idSet = transferIdFromIds(ids);
        int count = studentDao.getStudentCountByIds(idSet);
        if (count != idSet.size()) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索错误");
        }

        // 判断当前用户是否拥有权限处理该条线索
        this.checkUserDoCluePermission(idSet, clueType);

        studentDao.allocationStudentToAssistant(idSet, user.getId());


        // 添加跟进记录
        BaseLoginUser currUser = LoginUtil.getCurrentUser();
        List<Student> students = this.studentDao.getByIds(idSet, new String[]{});
        List<StudentComment> studentComments = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(students)) {
            for (Student student : students) {
                String content = "【" + currUser.getUserName() + "】将学员【" + student.getName() + "】分配给助教【" + user.getName() + "】";
                StudentComment studentComment = this.newStudentComment(student.getId(), content);
                studentComments.add(studentComment);
                this.sendInternalMsg(Sets.newHashSet(), student, MessageBizType.ALLOT_STUDENT_TO_ASSISTANT, content);
            }
        }
        if (CollectionUtils.isNotEmpty(studentComments)) {
            this.studentCommentDao.saveAll(studentComments, new String[] {});
        }
    }


    /**
     * 判断当前用户是否拥有权限处理该条线索
     * @param studentIds
     */
    private void checkUserDoCluePermission(Set<Long> studentIds, int clueType) {
        // Loads the caller and every student, then checks each one in turn. The first student the
        // caller may not handle throws, which aborts the surrounding reassignment before any
        // update.
        BaseLoginUser loginUser = LoginUtil.getCurrentUser();
        User user = userDao.getById(loginUser.getUserId(), new String[]{});
        List<Student> students = this.studentDao.getStudentByIds(studentIds);
        for(Student student:students) {
        	checkUserDoStudentPermission(user, student, loginUser.getPermissions(), clueType);
        }
    }
    
    /**
     * 判断当前用户是否拥有权限处理该条线索/学生
     * @param student
     */
    private void checkUserDoStudentPermission(User user, Student student, Set<String> permissions, int clueType) {
        // The school list is read before the STUDENT_ALL_ALL shortcut, so it is fetched even when
        // it is not needed.
        List<Long> shoolIds = userSchoolDao.getSchoolIdsByUserId(user.getId());

        // The three tiers are tried from widest to narrowest. A caller with STUDENT_ALL_ALL passes
        // for every student without any further lookup.
        if (permissions.contains(PermissionCode.STUDENT_ALL_ALL.getName())) {
			// 拥有全部学员权限
			return;
		}

		// Under STUDENT_ALL_SCHOOL, a student of one of the caller's schools passes. Otherwise the
		// caller passes only if one of the student's staff ids is under them. Example: schools [3]
		// and a student of school 5 fall through to canOperaterClue.
		if (permissions.contains(PermissionCode.STUDENT_ALL_SCHOOL.getName())) {
			// 所属学校的学员，或自己及下属名下的学员
			if (CollectionUtils.isNotEmpty(shoolIds) && shoolIds.contains(student.getSchoolId())) {
				return;
			}
			if (canOperaterClue(user, student)) {
				return;
			}
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");

		} else {
			// 只能操作自己及下属名下的学员
			if (canOperaterClue(user, student)) {
				return;
			}
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "无权操作该线索");
		}
    }

	/**
	 * 判断下属关系
	 * 
	 * @param user
	 * @param student
	 * @return
	 */
	private boolean canOperaterClue(User user, Student student) {
		log.info("canOperaterClue, superid:{}, subordinate:{}", user.getId(), student.getAdviserId());
		// True when the TMK, adviser, creator or assistant id of the student passes
		// checkIfSubordinate for this user. The checks short-circuit in that order, so later ids
		// are not queried once one matches.
		if (userCommonService.checkIfSubordinate(user.getId(), student.getTmkId())
				|| userCommonService.checkIfSubordinate(user.getId(), student.getAdviserId())
				|| userCommonService.checkIfSubordinate(user.getId(), student.getCreatorId())
				|| userCommonService.checkIfSubordinate(user.getId(), student.getAssistantId())) {
			return true;
		}
		return false;
	}
    
    

    /**
     * Turns a comma-separated id string into a distinct set of longs and throws a
     * BusinessException on blank input, an empty split or a non-numeric entry. All three
     * allocation methods use it before touching any data.
     */
    private Set<Long> transferIdFromIds(String ids) {
        if (StringUtils.isBlank(ids)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择学员");
        }
        List<String> idStrSet = BaseUtils.strToList(ids, ",");
        if (CollectionUtils.isEmpty(idStrSet)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择学员");
        }

        Set<Long> idSet = Sets.newHashSet();
        try {
            // A NumberFormatException from any element is caught and rethrown as ILLEGAL_REQUEST,
            // so "4,x" is refused as a whole instead of parsing only part of the list. Duplicates
            // collapse: "4,4" becomes {4}.
            idSet = idStrSet.parallelStream().mapToLong(n -> Long.parseLong(n)).boxed().collect(Collectors.toSet());
        } catch (NumberFormatException e) {
            log.error("allocationTmkClue: ids is error, {}", ids);
            throw new BusinessException(WedoErrorCode.ILLEGAL_REQUEST, "学生集合不正确");
        }
        if (CollectionUtils.isEmpty(idSet)) {
            throw new BusinessException(WedoErrorCode.PARAM_ERROR, "请选择集合");
        }
        return idSet;
    }

	/**
	 * Returns basic rows (id, name, gender, mobile, frozen flag and clue status) for a picker over
	 * clues and students. With a positive classId, the class is validated first and only students
	 * eligible for it are searched; when none are eligible, the result is empty and no query runs.
	 * Otherwise all clues and students matching the query string are paged.
	 */
	@Override
	public List<StudentBaseInfoDto> getStudentBaseInfo(String query, Integer clueStatus, Long classId,PageDto pageDto) {
		List<StudentBaseInfoDto> result = Lists.newArrayList();
		List<Student> students = Lists.newArrayList();
		if (classId != null && classId > 0) {
			com.ixtavan.wedo.dal.edu.po.Class clazz = classDao.getById(classId, new String[] {});
			// 添加前验证
			joinBefore(clazz);
			// Eligibility comes from enrollments, so a student with no unrefunded,
			// non-final-payment enrollment in one of the class's courses never appears here.
			Collection<Long> studentIds = getClassStudentIds(classId);
			if (CollectionUtils.isNotEmpty(studentIds)) {
				
				students = studentDao.getValidStudentAndClue(query, studentIds,
						Sets.newHashSet(ClueStatus.CLUE.getStatus(), ClueStatus.STUDENT.getStatus()),pageDto);
			}
		} else {
			// Both branches search the CLUE and STUDENT statuses, so the picker can add clues as
			// well as students.
			students = studentDao.getValidStudentAndClue(query, null,
					Sets.newHashSet(ClueStatus.CLUE.getStatus(), ClueStatus.STUDENT.getStatus()),pageDto);
		}

		if (CollectionUtils.isNotEmpty(students)) {
			StudentBaseInfoDto item = null;
			for (Student student : students) {
				item = new StudentBaseInfoDto();
				item.setGender(student.getGender());
				item.setId(student.getId());
				item.setName(student.getName());
				item.setMobile(student.getMobile());
				item.setIsFrozen(student.getStudentStatus());
				item.setStatus(student.getStatus());
				result.add(item);
			}
		}

		return result;
	}

	/*****
	 * 通过openId获取对应的学生
	 */
	@Override
	public List<WechatStudentListDto> getStudentListsByOpenId(String openId,
			Integer userRole) throws Exception {
		
		//通过openId获取对应的学生或家长信息
		List<WechatMobile> studentMobiles = Lists.newArrayList();
		// Only the STUDENT and PARENT roles load bindings; any other role returns an empty list.
		if(userRole == UserRole.STUDENT.getRole()) {
			studentMobiles = wechatMobileDao.getWechatMobilesByOpenId(openId, UserRole.STUDENT.getRole());
		} else if(userRole == UserRole.PARENT.getRole()) {
			studentMobiles = wechatMobileDao.getWechatMobilesByOpenId(openId, UserRole.PARENT.getRole());
		}
	    
		List<WechatStudentListDto> data = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(studentMobiles)) {
			Set<Long> student = BaseUtils.getPropertiesList(studentMobiles, "userId");
			List<Student> students = studentDao.getStudentByIds(student);
			Map<Long,Student> studentMap = BaseUtils.listToMap(students, "id");
			
			WechatStudentListDto item = null;
			RequestToken token = null;
			// The jump link is built on the ORG_HOST value read from the "config" properties.
			String host = PropertiesReader.getValue("config", "ORG_HOST");
			String strToken;
			String jumpUrl = "";
			for(WechatMobile wechatMobile : studentMobiles) {
				item = new WechatStudentListDto();
				// Bindings whose user id has no Student row are skipped, so the list can be
				// shorter than the number of bindings.
				if(studentMap.containsKey(wechatMobile.getUserId())) {
					item.setStudentName(studentMap.get(wechatMobile.getUserId()).getName());
					token = new RequestToken();
					token.setId(wechatMobile.getUserId());
					token.setMobile(wechatMobile.getMobile());
					token.setUserRole(userRole);
					// The token carries the student id, the bound mobile and the role, serialized
					// to JSON and then encoded by EncryptUtils. The same string goes into both the
					// DTO and the jump URL.
					strToken =EncryptUtils.base64EncodeStrWithFactor(JacksonUtil.obj2Str(token));
					item.setToken(strToken);
					
					jumpUrl=host+ "/wechat/webauth/selectStu.ajax?openId="+openId+"&token="+strToken+"&userRole="+userRole;
					item.setJumpUrl(jumpUrl);
					data.add(item);
				}
			}
			
		}
		
		return data;
	}

	@Override
	public List<WechatStudentListDto> getStudentParentListsByOpenId(String openId)
			throws Exception {
		
		// Same as the PARENT branch of getStudentListsByOpenId, except that "家长" is appended to
		// each student's name and the role is fixed to PARENT in the token and URL.
		List<WechatMobile> studentMobiles = wechatMobileDao.getWechatMobilesByOpenId(openId, UserRole.PARENT.getRole());
	    
		List<WechatStudentListDto> data = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(studentMobiles)) {
			Set<Long> student = BaseUtils.getPropertiesList(studentMobiles, "userId");
			List<Student> students = studentDao.getStudentByIds(student);
			Map<Long,Student> studentMap = BaseUtils.listToMap(students, "id");
			
			WechatStudentListDto item = null;
			RequestToken token = null;
			String host = PropertiesReader.getValue("config", "ORG_HOST");
			String strToken;
			String jumpUrl = "";
			for(WechatMobile wechatMobile : studentMobiles) {
				item = new WechatStudentListDto();
				if(studentMap.containsKey(wechatMobile.getUserId())) {
					item.setStudentName(studentMap.get(wechatMobile.getUserId()).getName() + "家长");
					token = new RequestToken();
					token.setId(wechatMobile.getUserId());
					token.setMobile(wechatMobile.getMobile());
					token.setUserRole(UserRole.PARENT.getRole());
					strToken =EncryptUtils.base64EncodeStrWithFactor(JacksonUtil.obj2Str(token));
					item.setToken(strToken);
					
					jumpUrl=host+ "/wechat/webauth/selectStu.ajax?openId="+openId+"&token="+strToken+"&userRole="+UserRole.PARENT.getRole();
					item.setJumpUrl(jumpUrl);
					data.add(item);
				}
			}
			
		}
		
		return data;
	}
    
	/***
	 * 班级导入学生
	 * @param classId
	 * @return
	 */
	Collection<Long> getClassStudentIds(Long classId){
		
		Collection<Long> studentIds = Sets.newHashSet();
		
		// Collects students who hold at least one enrolled course of this class that is not
		// refunded, not final-payment and not already locked into this class for them. Example:
		// the class has courses {10, 11}, and student 7 has enrollment 100 with courses {10, 12},
		// with course 10 already locked here. Removing {10} leaves {12}, and intersecting with
		// {10, 11} leaves nothing, so student 7 is left out.
		List<ClassCourse> classCourses = classCourseDao.getClassCourseByClassId(classId);
		if(CollectionUtils.isNotEmpty(classCourses)){
			Set<Long> courseIds = BaseUtils.getPropertiesList(classCourses, "courseId");
			List<EnrollCourse> enrollCourses = enrollCourseDao.getEnrollCourses(BizConf.FALSE); //获取所有报名，没被锁的
			
			// Locks are read for this class only, so a course locked to a different class still
			// counts as available here.
			Map<Long, Set<Long>> excludeCourseIds = getExcludeCourseIds(classId);//获取已经被锁的信息，过滤新的信息
			if(CollectionUtils.isNotEmpty(enrollCourses)){
				//转MAP enrollId(set) -- courseIds(set)
				Map<Long,Set<Long>> enrollCourseCache = extractAndPackageCourse(enrollCourses);
				//转MAP  studentId （set）-- enrollId(set)
				Map<Long,Set<Long>> enrollRecordCache = extractAndPackageEnrollRecord(enrollCourses);
				
				// Both maps are needed: students without usable enrollments are missing from the
				// second map, and enrollments whose courses are all refunded are missing from the
				// first.
				if(!enrollCourseCache.isEmpty() && !enrollRecordCache.isEmpty()){
					Set<Long> enrollIds ;
					for(Long studentId:enrollRecordCache.keySet()){
						enrollIds = enrollRecordCache.get(studentId);
						Set<Long> enrollCourseIds = Sets.newHashSet();
						for(Long enrollId : enrollIds){
							if(enrollCourseCache.containsKey(enrollId)){
								enrollCourseIds.addAll(enrollCourseCache.get(enrollId));
							}
						}
						//过滤锁定课程
						if(excludeCourseIds.containsKey(studentId)){
							// The locked courses are removed before the intersection. A student
							// counts as eligible only if at least one class course is left after
							// both steps.
							enrollCourseIds.removeAll(excludeCourseIds.get(studentId));
						}
						
						
						enrollCourseIds.retainAll(courseIds);//取两个集合课程的相交部分
						
						if(CollectionUtils.isNotEmpty(enrollCourseIds)){
							studentIds.add(studentId);
						}
					}
				}
			}
		}
		
		return studentIds;
	}
	
	/***
	 * 获取班级内已锁定的课程，按学生分组
	 * @param classId
	 * @return
	 */
	Map<Long,Set<Long>> getExcludeCourseIds(Long classId){
		// Builds a map from student id to the course ids already locked into this class, read with
		// the BizConf.TRUE flag. It uses the same two extract helpers, so refunded courses and
		// final-payment enrollments are left out of the excluded set as well. Students without
		// locks are absent, and the caller treats that as nothing excluded.
		Map<Long,Set<Long>> excludeCourseIds = Maps.newHashMap();//被过滤的状态课程
		 List<EnrollCourse> lockByClassCourses = enrollCourseDao.getEnrollCourseByClassId(classId,BizConf.TRUE,null); //已被锁定的课程
			if(CollectionUtils.isNotEmpty(lockByClassCourses)){
				//转MAP  enrollId(set) -- courseIds(set)
				Map<Long,Set<Long>> enrollCourseCache = extractAndPackageCourse(lockByClassCourses);
				//转MAP  studentId(set) -- enrollId(set)
				Map<Long,Set<Long>> enrollRecordCache = extractAndPackageEnrollRecord(lockByClassCourses);
				if(!enrollCourseCache.isEmpty() && !enrollRecordCache.isEmpty()){
					Set<Long> enrollIds ;
					for(Long studentId:enrollRecordCache.keySet()){
						enrollIds = enrollRecordCache.get(studentId);
						Set<Long> enrollCourseIds = Sets.newHashSet();
						for(Long enrollId : enrollIds){
							if(enrollCourseCache.containsKey(enrollId)){
								enrollCourseIds.addAll(enrollCourseCache.get(enrollId));
							}
						}
						// A student whose enrollments all lack course entries still gets an empty
						// set, which removes nothing.
						excludeCourseIds.put(studentId, enrollCourseIds);
					}
				}
			}
		return excludeCourseIds;
	}
	/***
	 * 根据报名课程提取 studentId -- enrollId(set)的数据 
	 * @param enrollCourses
	 * @return
	 */
	Map<Long,Set<Long>> extractAndPackageEnrollRecord(List<EnrollCourse> enrollCourses){
		// Maps student id to the set of enrollment ids, loading the enrollment records named by
		// the given course rows. The enrollment ids are de-duplicated first, so several course
		// rows of one enrollment cause a single load.
		Map<Long,Set<Long>> cache = Maps.newHashMap();
		Set<Long> enrollIds = BaseUtils.getPropertiesList(enrollCourses, "enrollId");
		List<EnrollRecord> records = enrollRecordDao.getByIds(enrollIds, new String[]{});
		
		for(EnrollRecord record : records){
			Long studentId = record.getStudentId();
			Long enrollId = record.getId();
			//***** 尾款不能导入班级
			if(record.getPayType()== PayType.FINAL_PAY.getType()){
				// Final-payment records are skipped, so a student whose only records are final
				// payments gets no key at all.
				continue;
			}
			if(cache.containsKey(studentId)){
				cache.get(studentId).add(enrollId);
			}else{
				cache.put(studentId, Sets.newHashSet(enrollId));
			}
		}
		return cache;
	}
	/*****
	 * 提取出 enrollId --- courseId(set) 的对应关系,并过滤已退款的课程
	 * @param enrollCourses
	 * @return
	 */
	Map<Long,Set<Long>> extractAndPackageCourse(List<EnrollCourse> enrollCourses){
		// Maps enrollment id to the set of its course ids, skipping rows flagged refunded.
		// Example: enrollment 100 with course 10 refunded and course 12 not refunded maps to {12}.
		Map<Long,Set<Long>> cache = Maps.newHashMap();
		Long enrollId;
		Long courseId;
		for(EnrollCourse enrollCourse : enrollCourses){
			enrollId= enrollCourse.getEnrollId();
			courseId = enrollCourse.getCourseId();
			//***** 退款的课程不能加入班级
			if(enrollCourse.getIsRefund()== BizConf.TRUE){
				continue;
			}
			if(cache.containsKey(enrollId)){
				cache.get(enrollId).add(courseId);
			}else{
				cache.put(enrollId, Sets.newHashSet(courseId));
			}
		}
		return cache;
	}
	
	/**
	 * 添加前条件验证
	 */
	void joinBefore(com.ixtavan.wedo.dal.edu.po.Class clazz){
		// Checks that a class can take one more student the normal way. It refuses a missing
		// class, a one-to-one class, a full class, or a class that already has consumed lessons,
		// throwing on the first failed check.
		if(clazz == null){
			throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED,"班级不存在或已经被删除");
		}
		
		if(clazz.getClassType() ==CourseType.ONEvOne.getType()){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"不能进入1v1班级");
		}
		Long classId = clazz.getId();
		// Only NORMAL and INSERT joins count toward the headcount.
		int enrollStudentCount = enrollStudentLessonDao.getStudentCountByClassId(classId, 
									Sets.newHashSet(JoinLessonType.NORMAL.getStatus(),JoinLessonType.INSERT.getStatus())); //获取班级已有学生数
		
		// The newcomer is counted in: with a limit of 20, 19 current students pass (20 is not
		// above 20), while 20 current students are refused.
		if(enrollStudentCount + 1 > clazz.getCountLimit()){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"班级人数已报满，不能进入班级");
		}
		//已消课程验证
		int consumLessonCount = classCourseDetailDao.getClassDetailLessonCount(classId, null, LessonStatus.CONSUMED.getStatus()); 
		// Any consumed lesson blocks a normal join, and the message gives the count and points the
		// user to the insert-into-class flow instead.
		if(consumLessonCount > 0){ //*****班级有已消课的课时，采取插班（单个课程插课）
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"班级已课消【"+consumLessonCount+"】节课，不能正常进班，请使用插班功能");
		}
	}
	/**
	 * Writes an ALLOC_STUDENT_BY_HAND operation record and then notifies the student's TMK,
	 * market, adviser and assistant users whose ids are positive. Any exception is logged and
	 * swallowed, so a failed notice never rolls back the reassignment. When no positive id is
	 * found, no message is created.
	 */
	void sendInternalMsg(Set<Long> recvIds, Student student, MessageBizType bizType, String content) {
        try {
            // 添加操作记录
            this.addOpRecord(student.getId(), OpRecordType.ALLOC_STUDENT_BY_HAND, content);

            // 消息推送
            if (student.getTmkId() > 0) {
                recvIds.add(student.getTmkId());
            }
            if (student.getMarketId() > 0) {
                recvIds.add(student.getMarketId());
            }
            if (student.getAdviserId() > 0) {
                recvIds.add(student.getAdviserId());
            }
            if (student.getAssistantId() > 0) {
                recvIds.add(student.getAssistantId());
            }
            // Receivers are a set, so one user holding several of these roles gets a single
            // message.
            if (CollectionUtils.isNotEmpty(recvIds)) {
                messageSenderService.createNotifyMessage(recvIds, content, bizType, bizType.getUrl());
            }
        } catch (Exception e) {
            log.warn("send alloc clue to tmk failed, e:{}", e);
        }
    }

    /**
     * Records an operation on the given student with the caller's id and name from LoginUtil. Any
     * failure is only logged with the id and content, so the caller's transaction goes on.
     */
    void addOpRecord(Long id, OpRecordType opType, String content) {
        try {
            // 添加操作记录
            BaseLoginUser user = LoginUtil.getCurrentUser();
            IdAndNameDto opUser = new IdAndNameDto(user.getUserId(), user.getUserName());
            opRecordService.addOpRecord(id, opType, content, opUser);
        } catch (Exception e) {
            log.warn("addOpRecord failed, id:{}, content:{}", id, content);
        }
    }

	/**
	 * Sets a student's status by hand. FROZEN and FINISHED are refused because they cannot be set
	 * manually, and a missing student throws BUSINESS_ERROR.
	 */
	@Override
	public void modifyStudentStatus(long studentId, Integer status) {
		if (status == StudentStatus.FROZEN.getStatus() || status == StudentStatus.FINISHED.getStatus()) {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员停课、结课状态不能进行手工标注");
		} else {
			Student student = studentDao.getById(studentId, new String[] {});
			if(student != null) {
				student.setStudentStatus(status);
				student.setUpdateTime(new Date());
				// Only the status and update-time columns are named for the update, so the other
				// fields of the loaded row are not part of this write.
				studentDao.update(student, new String[] {"studentStatus","updateTime"});
			} else {
				throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员不存在");
			}
			
		}
		
	}
}
