/*
 * Batch maintenance of sales clues and student browse state. checkFirtFollowExpirt takes
 * never-followed private clues whose adviser has held them too many minutes, then either reassigns
 * each to another adviser chosen by getAutoAllocClue or sends it to the ocean pool.
 * checkFollowExpirt pages through followed private clues and routes each by status to ccPrepared
 * or tmkPrepared, which release stale clues to the ocean. Every transfer adds a system
 * StudentComment built by newStudentComment, and comments are saved in bulk after each batch.
 * syncStudentStatus separately reconciles each student's browse type with their count of enrolled
 * lessons.
 */
package com.ixtavan.wedo.biz.student.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.biz.student.service.ClueTaskService;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.AutoAllocClueType;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.FollowType;
import com.ixtavan.wedo.common.enums.MessageBizType;
import com.ixtavan.wedo.common.enums.OceanClueType;
import com.ixtavan.wedo.common.enums.RoleType;
import com.ixtavan.wedo.common.enums.StudentBrowseType;
import com.ixtavan.wedo.common.enums.StudentLessonStatus;
import com.ixtavan.wedo.common.enums.StudentStatus;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.dal.finance.dao.EnrollStudentLessonDao;
import com.ixtavan.wedo.dal.student.dao.ClueDao;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.student.po.StudentComment;
import com.ixtavan.wedo.dal.system.dao.AutoAllocClueDao;
import com.ixtavan.wedo.dal.system.po.AutoAllocClue;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.dao.UserSchoolDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.common.service.UserCommonService;
import com.ixtavan.wedo.sal.message.service.MessageSendService;
import com.ixtavan.wedo.sal.student.service.StudentCommonService;
import com.ixtavan.wedo.sal.system.dto.CRMSystemRuleAddDto;
import com.ixtavan.wedo.sal.system.service.SystemRuleService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClueTaskServiceImpl implements ClueTaskService {
	private static final Logger log = LoggerFactory.getLogger(ClueTaskServiceImpl.class);
	/**
	 * Rows per page for both paged scans below.
	 */
	private static final int DEF_PAGE_SIZE = 30;
	/**
	 * Passed to tmkPrepared as its maxCCExpireTime: a TMK clue is released once its last
	 * follow-up, or its TMK allocation if never followed, is this many days old.
	 */
	private static final int MAX_LAST_FOLLOW_INTERVAL = 14;
	/**
	 * Passed to tmkPrepared as its maxCCFollowTime: a TMK clue is released once it has been
	 * allocated this many days, via computeLastFollowTime.
	 */
	private static final int MAX_UN_ENROLL_INTERVAL = 90;

	@Autowired
	private ClueDao clueDao;
	@Autowired
	private AutoAllocClueDao autoAllocClueDao;
	@Autowired
	private SystemRuleService systemRuleService;
	@Autowired
	private StudentDao studentDao;
	@Autowired
	private UserCommonService userCommonService;
	@Autowired
	private UserSchoolDao userSchoolDao;
	@Autowired
	private MessageSendService messageSendService;
	@Autowired
	private EnrollStudentLessonDao enrollStudentLessonDao;
	@Autowired
	private StudentCommonService studentCommonService;
	@Autowired
	private UserDao userDao;
	@Autowired
	private StudentCommentDao studentCommentDao;

	/**
	 * Minute-based first-follow check. A missing rule, a null or zero limit, or any exception
	 * while reading the rule ends the run before any clue is touched. Otherwise each
	 * never-followed private clue whose adviser has held it for at least the limit is either
	 * reassigned or sent to the ocean. All comments are written in one saveAll at the end, inside
	 * the same rollback-on-Exception transaction.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void checkFirtFollowExpirt() {
		// 获取规则
		int maxCCFirstFollowTime = 0;
		try{
			CRMSystemRuleAddDto rule = systemRuleService.getCRMSystemRule();
			if (rule == null) {
				return;
			}
	
			if (rule.getMaxCCFirstFollowTime() == null || rule.getMaxCCFirstFollowTime() == 0) {
				log.info("checkFirtFollowExpirt: maxCCFirstFollowTime is null");
				return;
			}
	
			maxCCFirstFollowTime = rule.getMaxCCFirstFollowTime();
		}catch(Exception e){
			log.error("get checkFirtFollowExpirt error",e);
			return;
		}
	
		// 获取没有跟进的私海线索
		List<Student> notFollowStudents = clueDao.getNotFollowPrivateClues();
		if (CollectionUtils.isEmpty(notFollowStudents)) {
			log.info("checkFirtFollowExpirt: notFollowStudents is empty");
			return;
		}

		// One bulk user lookup for all current advisers, so transfer comments can name the former
		// adviser without a query per clue.
		Set<Long> adviserIds = BaseUtils.getPropertiesList(notFollowStudents, "adviserId");

		Map<Long, User> cache = getAdviserCache(adviserIds);

		List<StudentComment> studentComments = Lists.newArrayList();
		// Set again on every path that adds a comment, so text never carries over from one clue to
		// the next.
		String comment = "";
		for (Student student : notFollowStudents) {

			Date allocDate = student.getAdviserAllocateTime();
			// Example: with a limit of 30, a clue allocated 45 minutes ago gives 45 >= 30 and is
			// moved; at 20 minutes it is left alone this run.
			int alreadyMinutes =  DateUtil.getMinuteDiff(allocDate, new Date());
			
			//记录分配给谁
			Long sourceAdviserId = student.getAdviserId();
			if (alreadyMinutes >= maxCCFirstFollowTime) {
		
				// The helper rejects the current adviser, so a non-null result is always a
				// different user.
				AutoAllocClue autoAlloc = getAutoAllocClue(student.getSchoolId(), student.getAdviserId(),
						student.getChannelType());
				// 没有匹配的 autoAllocClue, 进入公海
				if (autoAlloc == null) {
					log.info("checkFirtFollowExpirt: AutoAllocClue is not exist, student {} into ocean", student.getName());
					student.setClueType(ClueType.OCEAN.getType());
					student.setOceanClueType(OceanClueType.CLAIM.getType());
					student.setStatus(ClueStatus.CLUE.getStatus());
					student.setLastFollowTime(null);
					student.setUpdateTime(new Date());

					// The student's adviserId is not reset on this path, unlike ccPrepared, and it
					// is not among the named fields.
					clueDao.update(student,
							new String[] { "clueType", "oceanClueType", "status", "lastFollowTime", "updateTime" });

					// The former adviser is named only when the id is positive and the bulk lookup
					// returned them.
					if (sourceAdviserId > 0 && cache.containsKey(sourceAdviserId)) {
						comment = "销售线索首次跟进超时, 已跟进【" + alreadyMinutes + "】"
								+ "分钟，首次跟进最大时间【" + maxCCFirstFollowTime + "】分钟，【系统】将销售线索【"
								+ student.getName() + "】从课程顾问【"
								+ cache.get(sourceAdviserId).getName() + "】转移到公海, 没有课程顾问可分配";
					
						StudentComment studentComment = newStudentComment(student.getId(), comment);
						studentComments.add(studentComment);
					}else{
						comment = "销售线索首次跟进超时, 已跟进【" + alreadyMinutes + "】"
							+ "分钟，首次跟进最大时间【" + maxCCFirstFollowTime + "】分钟，【系统】将销售线索【"
							+ student.getName() + "】转移到公海, 没有课程顾问可分配";
					
						StudentComment studentComment = newStudentComment(student.getId(), comment);
						studentComments.add(studentComment);
					}
					// No notification is sent on the ocean path; only the reassignment path below
					// notifies anyone.
					continue;
				}

				// 根据autoAllocClue进入私海
				log.info("checkFirtFollowExpirt student {} into private", student.getName());
				student.setAdviserId(autoAlloc.getUserId());
				// A fresh allocation time restarts the minute count for the new adviser on later
				// runs.
				student.setAdviserAllocateTime(new Date());
				student.setLastFollowTime(null);
				student.setUpdateTime(new Date());

				clueDao.update(student,
						new String[] { "adviserId", "adviserAllocateTime", "lastFollowTime", "updateTime" });

				// 调整分配标志
				autoAlloc.setAllocTime(System.nanoTime());
				autoAllocClueDao.update(autoAlloc, new String[] { "allocTime" });

				
				// The transfer comment is written only if the new adviser still resolves by id. The
				// former adviser is named only when the bulk lookup returned them.
				User user = userDao.getById(autoAlloc.getUserId(), "id","name");
				if (user != null) {
					comment = "销售线索首次跟进超时, 已跟进【" + alreadyMinutes + "】"
							+ "分钟，首次跟进最大时间【" + maxCCFirstFollowTime + "】分钟，【系统】将销售线索【"
							+ student.getName() + "】"
							+ (cache.containsKey(sourceAdviserId) ? "从课程顾问【" + cache.get(sourceAdviserId).getName() + "】" : "")
							+ "转移到【" + user.getName() + "】";
					StudentComment studentComment = newStudentComment(student.getId(), comment);
					studentComments.add(studentComment);
				}
			
				// Recipients are the former adviser and the clue's market user; the set collapses
				// them if the ids are equal.
				if(sourceAdviserId != null && sourceAdviserId > 0){
					String content = String.format(MessageBizType.TRANSFER_CLUE_TO_CC_BY_FIRST_TIMEOUT.getContent(), student.getName(), student.getMobile());
					messageSendService.createNotifyMessage(Sets.newHashSet(sourceAdviserId,Long.valueOf(student.getMarketId())), content, MessageBizType.TRANSFER_CLUE_TO_CC_BY_FIRST_TIMEOUT,MessageBizType.TRANSFER_CLUE_TO_CC_BY_FIRST_TIMEOUT.getUrl());
				}
					
			}
		}
		// Comments are persisted only after every clue has been processed.
		if (CollectionUtils.isNotEmpty(studentComments)) {
			studentCommentDao.saveAll(studentComments);
		}
	}

	/**
	 * Returns an id-to-User map with only id, name and mobile loaded. An empty id set or no
	 * matching users yields an empty map, so callers can use containsKey without a null check. It
	 * is reused for TMK ids.
	 */
	Map<Long, User> getAdviserCache(Set<Long> adviserIds) {

		Map<Long, User> cache = Maps.newHashMap();
		if (CollectionUtils.isNotEmpty(adviserIds)) {
			List<User> advisers = userDao.getByIds(adviserIds, "id", "name", "mobile");
			if (CollectionUtils.isNotEmpty(advisers)) {
				cache = BaseUtils.listToMap(advisers, "id");
			}
		}

		return cache;
	}

	/**
	 * Builds an unsaved comment with userId -1, follow type OTHERS, not a milestone, not sent to
	 * WeChat and with empty attachment fields; callers collect these and save them in batches.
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
	 * Day-based follow check over followed private clues. Unlike checkFirtFollowExpirt, a null or
	 * zero limit disables only that one check. An exception while reading the rule is logged and
	 * the run goes on with both limits null; CLUE-status rows are then never released, while TMK
	 * rows still use the fixed limits.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void checkFollowExpirt() {
		// 获取规则
		
		Integer maxCCFollowTime = null;
		Integer maxCCExpireTime = null;
		try{
			
			CRMSystemRuleAddDto rule = systemRuleService.getCRMSystemRule();
			if (rule == null) {
				return;
			}
		
			if (rule.getMaxCCFollowTime() == null || rule.getMaxCCFollowTime() == 0) {
				log.info("checkFollowExpirt: maxCCFollowTime is null");
		    }else{
		    	maxCCFollowTime = rule.getMaxCCFollowTime();
		    }
			if (rule.getMaxCCExpireTime() == null || rule.getMaxCCExpireTime() == 0) {
				log.info("checkFollowExpirt: maxCCExpireTime is null");
			}else{
				maxCCExpireTime = rule.getMaxCCExpireTime();
			}
		}catch(Exception e){
			log.error("get checkFollowExpirt error",e);
		}
			
		// The count is taken once, so changes made during the loop do not change how many pages
		// are requested.
		int totalCount = clueDao.getHasFollowPrivateCluesCount();
		PageDto pageDto=null;
		if(totalCount > 0){
			// For example, 60 rows give pages 3 down to 1, so clues released on a page do not shift
			// the pages still to come. An empty page is skipped, and comments from earlier pages
			// are already saved.
			for(int i = (totalCount / DEF_PAGE_SIZE); i >= 0; i--) { 
				log.info("check and prepared " + (i+1) + " pages student");
				pageDto = new PageDto();
				pageDto.setPageNum(i+1);
				pageDto.setPageSize(DEF_PAGE_SIZE);
				
				// 获取已跟进的私海线索
				List<Student> hasFollowStudents = clueDao.getHasFollowPrivateClues(pageDto);
				if (CollectionUtils.isEmpty(hasFollowStudents)) {
					log.info("hasFollowStudents: hasFollowStudents is empty");
					continue;
				}

				Set<Long> adviserIds = BaseUtils.getPropertiesList(hasFollowStudents, "adviserId");
				Set<Long> tmkIds = BaseUtils.getPropertiesList(hasFollowStudents, "tmkId");
				
				// Two caches, because CLUE rows are named by adviser and TMK rows by TMK user.
				Map<Long, User> cache = getAdviserCache(adviserIds);
				Map<Long, User> tmkCache = getAdviserCache(tmkIds);

				List<StudentComment> studentComments = Lists.newArrayList();
				for (Student student : hasFollowStudents) {
				
					// Rows of any other status are skipped.
					int status = student.getStatus();
					if (status == ClueStatus.CLUE.getStatus()) {
						ccPrepared(student, maxCCFollowTime,maxCCExpireTime,studentComments,cache);
					}else if(status == ClueStatus.TMK.getStatus()){
						// TMK clues ignore the configured rule and always use the fixed 90-day and
						// 14-day limits.
						tmkPrepared(student, MAX_UN_ENROLL_INTERVAL,MAX_LAST_FOLLOW_INTERVAL,studentComments,tmkCache);
						
					}
				}
				
				// Saved once per page rather than at the end of the run.
				if (CollectionUtils.isNotEmpty(studentComments)) {
					studentCommentDao.saveAll(studentComments);
				}
			}
		}
	}
	
	/**
	 * Releases a TMK clue to the ocean when either its total holding time or the time since its
	 * last follow reaches a limit. The parameter names match ccPrepared, but here they carry the
	 * un-enroll and stale-follow limits in days. Example with 90 and 14: allocated 95 days ago
	 * gives 90 - 95 = -5, released for not enrolling. Allocated 30 days ago with a last follow 20
	 * days ago leaves 60 days, but 20 >= 14, so it is released as stale.
	 */
	void tmkPrepared(Student student, Integer maxCCFollowTime, Integer maxCCExpireTime,
			List<StudentComment> studentComments,Map<Long, User> cache) {
		
		String comment = "";
		Integer addDelayFollowTime = null ;
		if(maxCCFollowTime != null)
			addDelayFollowTime = computeLastFollowTime(maxCCFollowTime,student);
		
		// Read before the update zeroes tmkId, so the comment lookup and the notification still
		// use the former TMK user.
		Long tmkId = student.getTmkId();
		
		// 获取传进的学生最后一跟进时间, 出现小于等于0的情况则对线索释放处理
		Date lastFollowDate = student.getLastFollowTime();

		// A never-followed clue is measured from its TMK allocation time instead.
		if (lastFollowDate == null) {
			lastFollowDate = student.getTmkAllocateTime();
		}
		// Both counts are taken before the update nulls tmkAllocateTime, so the comment reports
		// the real holding time.
		int alreadyDays = DateUtil.getDateDiff(student.getTmkAllocateTime(), new Date());
		int alreadyLastFollowDays = DateUtil.getDateDiff(lastFollowDate, new Date());
		log.info("student.id:{},name:{},mobile:{}, 已分配给tmk:{}, 时长：{}天, 上次跟进到现在:{}天",student.getId(),student.getName(),student.getMobile(), tmkId, alreadyDays, alreadyLastFollowDays);
		if ((addDelayFollowTime != null && addDelayFollowTime <= 0)
				|| (maxCCExpireTime != null && alreadyLastFollowDays >= maxCCExpireTime)) {
			log.info("checkFollowExpirt: student {} into ocean ", student.getName());
			student.setClueType(ClueType.OCEAN.getType());
			student.setOceanClueType(OceanClueType.CLAIM.getType());
			// Status stays TMK, so the released row remains a TMK clue in the ocean.
			student.setStatus(ClueStatus.TMK.getStatus());
			student.setLastFollowTime(null);
			student.setUpdateTime(new Date());
			student.setTmkId(0l);
			student.setTmkAllocateTime(null);

			clueDao.update(student,
					new String[] { "clueType", "oceanClueType", "status", "lastFollowTime", "updateTime","tmkId","tmkAllocateTime"  });
			
			
			
			// When both limits are reached, the not-enrolled wording takes precedence over the
			// stale-follow wording.
			if (addDelayFollowTime != null && addDelayFollowTime <= 0) {
				if(cache.containsKey(tmkId)){
					comment = "TMK线索已跟进【" + alreadyDays + "】天, 超过【" + maxCCFollowTime
							+ "】天未成单，【系统】将TMK线索【" + student.getName()+ "】从TMK【"+cache.get(tmkId).getName()+"】转移到公海";
				}else{
					comment = "TMK线索已跟进【" + alreadyDays + "】天, 超过【" + maxCCFollowTime
							+ "】天未成单，【系统】将TMK线索【" + student.getName() + "】转移到公海";
				}
			} else if (maxCCExpireTime != null && alreadyLastFollowDays >= maxCCExpireTime) {
				if(cache.containsKey(tmkId)){
					comment = "TMK线索最后一次跟进到现在已经【" + alreadyLastFollowDays + "】天, 超过【" + maxCCExpireTime
							+ "】天未跟进，【系统】将TMK线索【" + student.getName() + "】从TMK【"+cache.get(tmkId).getName()+"】转移到公海";
				}else{
					comment = "TMK线索最后一次跟进到现在已经【" + alreadyLastFollowDays + "】天, 超过【" + maxCCExpireTime
							+ "】天未跟进，【系统】将TMK线索转移到公海";
				}
			}
			if (StringUtils.isNotBlank(comment)) {
				StudentComment studentComment = newStudentComment(student.getId(), comment);
				studentComments.add(studentComment);
			}
			// The notification body is the same comment text stored on the clue.
			if(tmkId != null && tmkId > 0){
				messageSendService.createNotifyMessage(Sets.newHashSet(tmkId,Long.valueOf(student.getMarketId())), comment, MessageBizType.RETURN_TO_PUB_POOL_BY_LAST_TIMEOUT,MessageBizType.RETURN_TO_PUB_POOL_BY_LAST_TIMEOUT.getUrl());
			}
		}
	}
	
	/**
	 * Days left before the un-enroll limit: the limit minus the day difference since TMK
	 * allocation. Zero or less means the limit is reached; a 90-day limit with 90 days held gives
	 * 0, and the clue is released.
	 */
	public int computeLastFollowTime(int  maxCCFollowTime,Student student) {
		Date now = new Date();
		int lastFollowDate = DateUtil.getDateDiff(student.getTmkAllocateTime(), now);

		return maxCCFollowTime - lastFollowDate;
	}
	
	/**
	 * Same release rule as tmkPrepared, but for adviser-owned clues, using the configured limits
	 * and studentCommonService.computeLastFollowTime for the remaining days. On release it zeroes
	 * adviserId, clears adviserAllocateTime, keeps status CLUE, and notifies the former adviser
	 * and market user with the comment text.
	 */
	void ccPrepared(Student student, Integer maxCCFollowTime, Integer maxCCExpireTime,
			List<StudentComment> studentComments,Map<Long, User> cache) {
		
		String comment = "";
		Integer addDelayFollowTime = null ;
		if(maxCCFollowTime != null)
			addDelayFollowTime = studentCommonService.computeLastFollowTime(maxCCFollowTime,student);
		
		// Captured before the update zeroes adviserId, so the cache lookup and notification use
		// the former adviser.
		Long sourceAdviserId = student.getAdviserId();
		
		// 获取传进的学生最后一跟进时间, 出现小于等于0的情况则对线索释放处理
		Date lastFollowDate = student.getLastFollowTime();
		
		// A never-followed clue is measured from its adviser allocation time.
		if (lastFollowDate == null) {
			lastFollowDate = student.getAdviserAllocateTime();
		}
		int alreadyDays = DateUtil.getDateDiff(student.getAdviserAllocateTime(), new Date());
		int alreadyLastFollowDays = DateUtil.getDateDiff(lastFollowDate, new Date());
		log.info("student.id:{},name:{},mobile:{}, 已分配给咨询顾问:{}, 时长：{}天, 上次跟进到现在:{}天",student.getId(),student.getName(),student.getMobile(), sourceAdviserId, alreadyDays, alreadyLastFollowDays);
		if ((addDelayFollowTime != null && addDelayFollowTime <= 0)
				|| (maxCCExpireTime != null && alreadyLastFollowDays >= maxCCExpireTime)) {
			log.info("checkFollowExpirt: student {} into ocean ", student.getName());
			Date now = new Date();
			student.setClueType(ClueType.OCEAN.getType());
			student.setOceanClueType(OceanClueType.CLAIM.getType());
			student.setStatus(ClueStatus.CLUE.getStatus());
			student.setLastFollowTime(null);
			student.setUpdateTime(now);
			student.setAdviserAllocateTime(null);
			student.setAdviserId(NumberUtils.LONG_ZERO);

			clueDao.update(student,
					new String[] { "clueType", "oceanClueType", "status", "lastFollowTime", "updateTime","adviserAllocateTime","adviserId"  });
			
			
			
			// The not-enrolled reason takes precedence when both limits are reached.
			if (addDelayFollowTime != null && addDelayFollowTime <= 0) {
				if(cache.containsKey(sourceAdviserId)){
					comment = "销售线索已跟进【" + alreadyDays + "】天, 超过【" + maxCCFollowTime
							+ "】天未成单，【系统】将销售线索【" + student.getName()+ "】从课程顾问【"+cache.get(sourceAdviserId).getName()+"】转移到公海";
				}else{
					comment = "销售线索已跟进【" + alreadyDays + "】天, 超过【" + maxCCFollowTime
							+ "】天未成单，【系统】将销售线索【" + student.getName() + "】转移到公海";
				}
			} else if (maxCCExpireTime != null && alreadyLastFollowDays >= maxCCExpireTime) {
				if(cache.containsKey(sourceAdviserId)){
					comment = "销售线索最后一次跟进到现在已经【" + alreadyLastFollowDays + "】天, 超过【" + maxCCExpireTime
							+ "】天未跟进，【系统】将销售线索【" + student.getName() + "】从课程顾问【"+cache.get(sourceAdviserId).getName()+"】转移到公海";
				}else{
					comment = "销售线索最后一次跟进到现在已经【" + alreadyLastFollowDays + "】天, 超过【" + maxCCExpireTime
							+ "】天未跟进，【系统】将销售线索转移到公海";
				}
			}
			if (StringUtils.isNotBlank(comment)) {
				StudentComment studentComment = newStudentComment(student.getId(), comment);
				studentComments.add(studentComment);
			}
			if(sourceAdviserId != null && sourceAdviserId > 0){
				messageSendService.createNotifyMessage(Sets.newHashSet(sourceAdviserId,Long.valueOf(student.getMarketId())), comment, MessageBizType.RETURN_TO_PUB_POOL_BY_LAST_TIMEOUT,MessageBizType.RETURN_TO_PUB_POOL_BY_LAST_TIMEOUT.getUrl());
			}
		}
	}

	/**
	 * Picks a replacement from the Adviser-type auto-allocation records for the channel: the first
	 * record, in DAO order, whose user is bound to the school, holds the adviser role, and is not
	 * the current adviser. Returns null when there are no records, no school, no school-bound
	 * users, or no record passes all three tests.
	 */
	private AutoAllocClue getAutoAllocClue(Long school, long adviser, int channelType) {

		List<AutoAllocClue> clues = autoAllocClueDao.getRecordByType(AutoAllocClueType.Adviser.getType(), channelType);
		if (CollectionUtils.isEmpty(clues)) {
			return null;
		}

		if (school == null) {
			return null;
		}

		Set<Long> userIds = BaseUtils.getPropertiesList(clues, "userId");
		// Narrows the candidate users to those linked to the clue's school.
		List<Long> canuserIds= userSchoolDao.getUserIdsByUsersAndSchool(userIds, school);
		if (CollectionUtils.isEmpty(canuserIds)) {

			return null;
		}
		
		List<IdAndNameDto> dtos = userCommonService.getUserInfoByTypeName(RoleType.ADVISER.getName());
		if(CollectionUtils.isEmpty(dtos)){
			log.info("getAutoAllocClue adviser user is empty");
		}
		Set<Long> canUsers =  BaseUtils.getPropertiesList(dtos, "id");

		for (AutoAllocClue autoAllocClue : clues) {

			if (canuserIds.contains(autoAllocClue.getUserId()) && canUsers.contains(autoAllocClue.getUserId())
					&& autoAllocClue.getUserId() != adviser) {
				return autoAllocClue;
			}
		}
		return null;
	}

	/**
	 * Pages forward through all students, loading only id and browseType, and counts each one's
	 * enrolled lessons in LOCK or UN_LOCK status. A STUDYING student with none becomes PAST with
	 * status FINISHED, and a PAST student with some becomes STUDYING. Every other combination is
	 * left unchanged.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void syncStudentStatus() {
		int pageNum = 0;
		int totalCount = studentDao.getStudentCount();
		if (totalCount > 0) {
			PageDto page = null;
			// Inclusive bound: 61 students give pages 1 to 3, and exactly 60 also give 3, whose
			// empty third page is skipped below.
			for (int i = 0; i <= (totalCount / DEF_PAGE_SIZE); i++) {
				pageNum++;
				page = new PageDto();
				page.setPageNum(pageNum);
				page.setPageSize(DEF_PAGE_SIZE);
				List<Student> students = studentDao.getAllStudents(page, "id","browseType");
				if(CollectionUtils.isNotEmpty(students)){
					log.info("syncStudentStatus: student size is {}",students.size());
					Set<Long> studentIds = BaseUtils.getPropertiesList(students, "id");
					Map<Long, Integer> countMap = enrollStudentLessonDao.getLessonCountByStudentIds(studentIds,Sets.newHashSet(StudentLessonStatus.LOCK.getStatus(),StudentLessonStatus.UN_LOCK.getStatus()));
					// Students absent from the map are treated as having no lessons.
					if(countMap == null){
						countMap = Maps.newHashMap();
					}
					Set<Long> hasClassIds =Sets.newHashSet();
					Set<Long> noClassIds =Sets.newHashSet();
					for(Student student : students){
						Integer count =countMap.get(student.getId());
						if(count == null || count == 0){
							if(student.getBrowseType() == StudentBrowseType.STUDYING.getType()){
								noClassIds.add(student.getId());
							}

						}else{
							if(student.getBrowseType() == StudentBrowseType.PAST.getType()){
								hasClassIds.add(student.getId());
							}
						}
					}
					
					// Changes go out as at most two bulk updates per page.
					if(CollectionUtils.isNotEmpty(noClassIds)){
						studentDao.setStudentBrowseTypeAndStatus(noClassIds,StudentBrowseType.PAST.getType(),StudentStatus.FINISHED.getStatus());
						log.info("syncStudentStatus: past student is {}",noClassIds);
					}
					if(CollectionUtils.isNotEmpty(hasClassIds)){
						studentDao.setStudentBrowseType(hasClassIds,StudentBrowseType.STUDYING.getType());
						log.info("syncStudentStatus: studying student is {}",hasClassIds);
					}
				}
				
				
				log.info("syncStudentStatus-----page:{}", page);
			}
		}
	}

}
