/*
 * Builds the WeChat lists and counts a staff member sees: the students they or their subordinates
 * assist, with that day's sign-in and feedback state, and private clues in the TMK and adviser
 * stages with follow-up day counts. Each query is first scoped to the caller's own id plus the ids
 * from getSubordinateList; for clues, a "my all" permission removes that scope. The count methods
 * reuse the list queries with a one-row PageDto and read the total the paging call leaves in it.
 * fillLastFollowDate fills each result DTO in place before its fields are copied out, and
 * getCrmRule supplies the optional rule it uses.
 */
package com.ixtavan.wedo.biz.wechat.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.wechat.dto.WechatClueInfo;
import com.ixtavan.wedo.biz.wechat.dto.WechatStudentInfo;
import com.ixtavan.wedo.biz.wechat.service.WechatStaffService;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.FeedbackStatus;
import com.ixtavan.wedo.common.enums.FeedbackType;
import com.ixtavan.wedo.common.enums.PermissionCode;
import com.ixtavan.wedo.common.enums.SigninStatus;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.office.dao.StudentSigninDao;
import com.ixtavan.wedo.dal.office.po.StudentSignin;
import com.ixtavan.wedo.dal.student.dao.StudentFeedbackDao;
import com.ixtavan.wedo.dal.student.po.StudentFeedback;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.common.service.UserCommonService;
import com.ixtavan.wedo.sal.student.dto.ClueListReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueListResponseDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;
import com.ixtavan.wedo.sal.student.service.StudentCommonService;
import com.ixtavan.wedo.sal.system.dto.CRMSystemRuleAddDto;
import com.ixtavan.wedo.sal.system.service.SystemRuleService;
import com.beust.jcommander.internal.Lists;
import com.beust.jcommander.internal.Maps;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WechatStaffServiceImpl implements WechatStaffService{
	
	private static final Logger log = LoggerFactory.getLogger(WechatStaffServiceImpl.class);
	
	@Resource
	private UserCommonService userCommonService;
	@Resource
	private StudentCommonService studentCommonService;
	@Autowired
	private StudentSigninDao studentSigninDao;
	@Autowired
	private SystemRuleService systemRuleService;
	@Autowired
	private StudentFeedbackDao studentFeedbackDao;
	
	/**
	 * 获取学生列表
	 */
	@Override
	@Transactional(readOnly=true)
	public List<WechatStudentInfo> getStudentsList(BaseLoginUser user, Long date, PageDto page){
		
		// The set always ends up holding the caller's own id, so a user with no subordinates still
		// sees the students they assist directly.
		Set<Long> userIds = Sets.newHashSet();
		List<User> users = userCommonService.getSubordinateList(user.getUserId());
		if(CollectionUtils.isNotEmpty(users)){
			userIds = BaseUtils.getPropertiesList(users, "id");
		}
		userIds.add(user.getUserId());
		Map<String, Object> params = Maps.newHashMap();
		if(CollectionUtils.isNotEmpty(userIds)){
			params.put("assistantIds", userIds);
		}
		// Paging applies to the students, so the sign-in and feedback lookups below cover only the
		// current page.
		List<StudentListResponseDto> dtos = studentCommonService.getWechatStudentListByParams(params, page);
		if(CollectionUtils.isEmpty(dtos)){
			return Lists.newArrayList();
		}
		// date is epoch milliseconds and must not be null, since it is unboxed here. Truncating to
		// the start of the day in the default time zone gives the day the lookups match on: a
		// value at 14:30 becomes 00:00 of that same day.
		Date signinDate = DateUtils.truncate(new Date(date), Calendar.DAY_OF_MONTH);	
		Set<Long> studentIds = BaseUtils.getPropertiesList(dtos, "id");
		Map<Long, StudentSignin> signinMap = getStudentSigninByIds(signinDate, studentIds);
		Map<Long, StudentFeedback> feedBackMap = getStudentFeedbackByIds(signinDate, studentIds);
		
		List<WechatStudentInfo> datas = Lists.newArrayList();
		for (StudentListResponseDto result : dtos) {
			WechatStudentInfo data = new WechatStudentInfo();
			data.setId(result.getId());
			data.setName(result.getName());
			data.setMobile(result.getMobile());
			data.setHeadImage(result.getPic());
			
			StudentSignin siginin = signinMap.get(result.getId());
			//未签到、已签到、请假
			data.setSigninStatus(SigninStatus.UNSIGN.getStatus());
			data.setSigninStatusStr(SigninStatus.UNSIGN.getName());
			// The leave time is checked after the sign-in time, so a record with both ends up
			// LEAVE. A record with neither stays UNSIGN, and siginTime and leaveTime are left
			// unset.
			if(siginin != null){
				if(siginin.getSigninTime() != null){
					data.setSiginTime(siginin.getSigninTime().getTime());
					data.setSigninStatus(SigninStatus.SIGN.getStatus());
					data.setSigninStatusStr(SigninStatus.SIGN.getName());
				}
				if(siginin.getLeaveTime() != null){
					data.setLeaveTime(siginin.getLeaveTime().getTime());
					data.setSigninStatus(SigninStatus.LEAVE.getStatus());
					data.setSigninStatusStr(SigninStatus.LEAVE.getName());
				}
			}
			
			StudentFeedback feedback = feedBackMap.get(result.getId());
			//未反馈、已反馈
			data.setFeedbackStatus(FeedbackStatus.UNDO.getStatus());
			data.setFeedbackStatusStr(FeedbackStatus.UNDO.getName());
			// Any OVERALL feedback for the day marks the student DONE; no feedback content is
			// copied.
			if(feedback != null){
				data.setFeedbackStatus(FeedbackStatus.DONE.getStatus());
				data.setFeedbackStatusStr(FeedbackStatus.DONE.getName());
			}
			datas.add(data);
		}
		return datas;
	}
	
	/**
	 * Loads the sign-ins for the given day and keys them by studentId. It returns an empty map
	 * rather than null when nothing matches, so the caller can call get directly.
	 */
	private Map<Long, StudentSignin> getStudentSigninByIds(Date signinDate, Collection<Long> studentIds){
		Map<Long, StudentSignin> signinMap = Maps.newHashMap();
		List<StudentSignin> signins = studentSigninDao.getStudentSigninByDate(signinDate, studentIds);
		if(CollectionUtils.isNotEmpty(signins)){
			signinMap = BaseUtils.listToMap(signins, "studentId");
		}
		return signinMap;
	}
	
	/**
	 * Same shape as the sign-in lookup, but limited to OVERALL feedback on feedbackDate. Null is
	 * passed as the page, so this lookup is not paged by the caller.
	 */
	private Map<Long, StudentFeedback> getStudentFeedbackByIds(Date feedbackDate, Collection<Long> studentIds){
		Map<Long, StudentFeedback> feedbackMap = Maps.newHashMap();
		Map<String, Object> seachFeedbackParams = Maps.newHashMap();
		seachFeedbackParams.put("studentIds", studentIds);
		seachFeedbackParams.put("feedbackDate", feedbackDate);
		seachFeedbackParams.put("feedbackType", FeedbackType.OVERALL.getType());
		List<StudentFeedback> studentFeedbacks = studentFeedbackDao.getStudentFeedbackByParams(seachFeedbackParams, null);
		if(CollectionUtils.isNotEmpty(studentFeedbacks)){
			feedbackMap = BaseUtils.listToMap(studentFeedbacks, "studentId");
		}
		return feedbackMap;
		
	}
	
	/**
	 * 获取招生crm列表
	 */
	@Override
	@Transactional(readOnly=true)
	public List<WechatClueInfo> getClueTmkList(BaseLoginUser user, String name, PageDto page){
		
		ClueListReqDto dto = new ClueListReqDto();
		dto.setClueType(ClueType.PRIVATE.getType());
		dto.setName(name);
		Set<Long> userIds = Sets.newHashSet();
		// The type was set to PRIVATE just above, so this branch is always taken.
		if(dto.getClueType() == ClueType.PRIVATE.getType()){
			// Without TMK_MY_ALL, the request is limited to the caller and their subordinates.
			if (!user.getPermissions().contains(PermissionCode.TMK_MY_ALL.getName())) {
                List<User> users = userCommonService.getSubordinateList(user.getUserId());
                if(CollectionUtils.isNotEmpty(users)){
                	userIds = BaseUtils.getPropertiesList(users, "id");
                }
                userIds.add(user.getUserId());
            } else {
              dto.setUserIds(null);
            }
		}
		dto.setUserIds(userIds);
		dto.setClueType(dto.getClueType());
		// Only clues in TMK status are listed here, while getClueAdviserList asks for CLUE status.
		dto.setStatus(ClueStatus.TMK.getStatus());
		
		List<StudentListResponseDto> dtos = studentCommonService.getWechatClueListByParams(dto, page);
		List<WechatClueInfo> datas = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(dtos)){
			for (StudentListResponseDto result : dtos) {
				WechatClueInfo data = new WechatClueInfo();
				data.setId(result.getId());
				data.setName(result.getName());
				data.setMobile(result.getMobile());
				// Passing no rule leaves leftFollowDate at -1 for every TMK clue. followedDate is
				// still counted from the TMK allocation time.
				fillLastFollowDate(result, null);
				data.setFollowedDate(result.getFollowedDate());
				data.setLeftFollowDate(result.getLeftFollowDate());
				datas.add(data);
			}
		}
		return datas;
	}
	
	/**
	 * 获取顾问crm列表
	 */
	@Override
	@Transactional(readOnly=true)
	public List<WechatClueInfo> getClueAdviserList(BaseLoginUser user, String name, PageDto page){
		ClueListReqDto dto = new ClueListReqDto();
		dto.setClueType(ClueType.PRIVATE.getType());
		dto.setName(name);
		
		List<StudentListResponseDto> dtos = Lists.newArrayList();
		dto.setStatus(ClueStatus.CLUE.getStatus());
		Set<Long> userIds = Sets.newHashSet();
		if(dto.getClueType() == ClueType.PRIVATE.getType()){
			// Without CLUE_MY_ALL, the owner ids are the caller and their subordinates; with it,
			// the id filter is set to null instead.
			if (!user.getPermissions().contains(PermissionCode.CLUE_MY_ALL.getName())){
                List<User> users = userCommonService.getSubordinateList(user.getUserId());
                if(CollectionUtils.isNotEmpty(users)){
                	userIds = BaseUtils.getPropertiesList(users, "id");
                }
                userIds.add(user.getUserId());
                dto.setUserIds(userIds);
            } else {
              dto.setUserIds(null);
            }
		}
		
		dtos = studentCommonService.getWechatClueListByParams(dto, page);
		List<WechatClueInfo> datas = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(dtos)){
			// The rule is fetched once per page, and only when there are results. If it fails to
			// load, every row gets leftFollowDate -1.
			CRMSystemRuleAddDto crmRule = getCrmRule();
			for (StudentListResponseDto result : dtos) {
				WechatClueInfo data = new WechatClueInfo();
				data.setId(result.getId());
				data.setName(result.getName());
				fillLastFollowDate(result, crmRule);
				data.setFollowedDate(result.getFollowedDate());
				data.setLeftFollowDate(result.getLeftFollowDate());
				datas.add(data);
			}
		}
		return datas;
	}
	
	/**
	 *获取各状态线索数量
	 */
	@Override
	@Transactional(readOnly=true)
	public long getClueCountByUserId(BaseLoginUser user) {
		
		long count = 0;
		PageDto page = new PageDto();
		// A page size of 1 keeps each list call to at most one row, and only the total it stores
		// in page is used. The same PageDto is reused, so the second call's total replaces the
		// first one after that has been added.
		page.setPageSize(1);
		getClueTmkList(user, null, page);
		count+=page.getCount();
		getClueAdviserList(user, null, page);
		count+=page.getCount();
		
		return count;
	}
	
	/**
	 * 获取助教学生数量
	 */
	@Override
	@Transactional(readOnly=true)
	public long getStudentCountByAssistant(BaseLoginUser user) {
		// Same scoping as getStudentsList. The one-row page avoids loading the list when only its
		// total is wanted.
		PageDto page = new PageDto();
		page.setPageSize(1);
		
		Set<Long> userIds = Sets.newHashSet();
		List<User> users = userCommonService.getSubordinateList(user.getUserId());
		if(CollectionUtils.isNotEmpty(users)){
			userIds = BaseUtils.getPropertiesList(users, "id");
		}
		userIds.add(user.getUserId());
		Map<String, Object> params = Maps.newHashMap();
		if(CollectionUtils.isNotEmpty(userIds)){
			params.put("assistantIds", userIds);
		}
		studentCommonService.getWechatStudentListByParams(params, page);
		
		return page.getCount();
	}
	
	/**
	 * 线索规则数据组装
	 * @param clue
	 * @param crmRule 规则为空时剩余天数为-1
	 */
	void fillLastFollowDate(ClueListResponseDto clue, CRMSystemRuleAddDto crmRule) {
		// allocateTime starts at now. So a missing or non-positive allocation time for the clue's
		// stage, or a status other than TMK or CLUE, measures from now.
		Date now = new Date();
		Long allocateTime = now.getTime();
		if (clue.getClueStatus() == ClueStatus.TMK.getStatus()) {
			if (clue.getTmkAllocateTime() != null && clue.getTmkAllocateTime() > 0) {
				allocateTime = clue.getTmkAllocateTime();
			}
		} else if (clue.getClueStatus() == ClueStatus.CLUE.getStatus()) {
			if (clue.getAdviserAllocateTime() != null && clue.getAdviserAllocateTime() > 0) {
				allocateTime = clue.getAdviserAllocateTime();
			}
		}
		int followedDate = DateUtil.getDateDiff(new Date(allocateTime), now);
		clue.setFollowedDate(followedDate);
		clue.setLeftFollowDate(-1);
		// For example, maxCCFollowTime 7 and followedDate 3 give leftFollowDate 4, while
		// followedDate 7 or more keeps -1. So -1 means either no rule or a used-up window.
		if (null != crmRule && crmRule.getMaxCCFollowTime() != null && (crmRule.getMaxCCFollowTime() - followedDate) > 0) {
			clue.setLeftFollowDate(crmRule.getMaxCCFollowTime() - followedDate);
		}
	}
	
	/**
	 * 获取crm规则
	 */
	CRMSystemRuleAddDto getCrmRule() {
		CRMSystemRuleAddDto rule = null;
		// Failures are logged and swallowed. Callers then get null and carry on without a rule
		// instead of failing the request.
		try {
			rule = systemRuleService.getCRMSystemRule();
		} catch (Exception e) {
			log.error("获取crm规则失败", e);
		}
		return rule;
	}
	
	/**
	 * Standalone entry point that only prints a day-truncated current date and an id set built by
	 * getPropertiesList.
	 */
	public static void main(String[] args) {
		System.out.println(DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH));

		StudentListResponseDto student1 = new StudentListResponseDto();
		student1.setId(1L);
		
		System.out.println(BaseUtils.getPropertiesList(Lists.newArrayList(student1), "id"));
	}
	
}
