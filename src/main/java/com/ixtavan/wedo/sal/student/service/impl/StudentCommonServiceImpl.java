/*
 * Serves the student and clue screens: paged list queries, duplicate-phone checks, clue merging,
 * checks before a save, WeChat binding and unbinding, and requests to extend the follow-up time.
 * Each list query turns the request fields into a parameter map for one DAO call and then passes
 * the rows to wrapResult. wrapResult fills in user, school and subject names with one batch query
 * per kind. Merging loads both clues, moves comments and back-log links to the primary, recomputes
 * the primary's ownership, soft-deletes the other clue and writes an op record. Extension requests
 * are stored as audit records that point at the clue: delayFollowTime creates them,
 * getClueDelayFollowTimeDetail reads them and computeLastFollowTime counts an approved one. All
 * state lives in the injected DAOs and services, and the class keeps no per-call fields.
 */
package com.ixtavan.wedo.sal.student.service.impl;

import com.ixtavan.component.permission.enums.DeleteStatus;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.ApplyType;
import com.ixtavan.wedo.common.enums.AuditStatus;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ClueStatus;
import com.ixtavan.wedo.common.enums.ClueType;
import com.ixtavan.wedo.common.enums.ConsultStatus;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.OceanClueType;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.enums.RelationType;
import com.ixtavan.wedo.common.enums.StudyPhase;
import com.ixtavan.wedo.common.enums.UserRole;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.DateUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.dal.message.dao.AuditRecordDao;
import com.ixtavan.wedo.dal.message.po.AuditRecord;
import com.ixtavan.wedo.dal.student.dao.ClueDao;
import com.ixtavan.wedo.dal.student.dao.StudentCommentDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.dal.system.dao.BackLogDao;
import com.ixtavan.wedo.dal.system.dao.BackLogUserListDao;
import com.ixtavan.wedo.dal.system.dao.SchoolDao;
import com.ixtavan.wedo.dal.system.po.BackLogUserList;
import com.ixtavan.wedo.dal.system.po.School;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.dal.wechat.dao.WechatMobileDao;
import com.ixtavan.wedo.dal.wechat.po.WechatMobile;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
import com.ixtavan.wedo.sal.student.dto.CallMobileRespDto;
import com.ixtavan.wedo.sal.student.dto.ClueAuditDetailDto;
import com.ixtavan.wedo.sal.student.dto.ClueListReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueMergeBaseReq;
import com.ixtavan.wedo.sal.student.dto.ClueMergeMapDto;
import com.ixtavan.wedo.sal.student.dto.ClueMergeReqDto;
import com.ixtavan.wedo.sal.student.dto.ClueMergeRespDto;
import com.ixtavan.wedo.sal.student.dto.RepeatClueRespDto;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;
import com.ixtavan.wedo.sal.student.dto.StudentListReqDto;
import com.ixtavan.wedo.sal.student.dto.StudentListResponseDto;
import com.ixtavan.wedo.sal.student.service.StudentCommonService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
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
public class StudentCommonServiceImpl implements StudentCommonService {
	/**
	 * Used only by unbindParentWechat, which logs its three inputs before it deletes anything.
	 */
	private static final Logger log = LoggerFactory.getLogger(StudentCommonServiceImpl.class);
	/**
	 * Clue reads and writes: list pages, repeat counts per mobile, lookups for merging, soft
	 * deletes and per-user clue counts.
	 */
	@Autowired
	private ClueDao clueDao;
	/**
	 * Student reads and writes, including the WeChat lookups by mobile and the lookups that the
	 * repeat and mobile methods make by id.
	 */
	@Autowired
	private StudentDao studentDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private SchoolDao schoolDao;
	@Autowired
	private SubjectDao subjectDao;
	/**
	 * Used only while merging, to move the minor clue's comments onto the primary clue.
	 */
	@Autowired
	private StudentCommentDao studentCommentDao;
	/**
	 * Used in merging: after duplicate links are removed, it moves the minor clue's remaining back
	 * logs to the primary clue.
	 */
	@Autowired
	private BackLogDao backLogDao;
	/**
	 * Holds the links between back logs and clue ids; merging reads both clues' links and deletes
	 * the minor clue's duplicates.
	 */
	@Autowired
	private BackLogUserListDao backLogUserListDao;
	@Autowired
	private OpRecordService opRecordService;
	/**
	 * Holds follow-up extension requests: delayFollowTime writes them, and the detail and
	 * remaining-days methods read them.
	 */
	@Autowired
	private AuditRecordDao auditRecordDao;
	/**
	 * Binding rows that link a mobile and a WeChat openId to a student id under a role; the
	 * STUDENT and PARENT roles are kept apart in every query here.
	 */
	@Autowired
	private WechatMobileDao wechatMobileDao;

	/**
	 * All numbers of all rows go into one set, so one count query serves the whole page. The main
	 * mobile is added without a blank check, while the contacts' numbers are added only when not
	 * blank.
	 */
	@Override
	public void checkClueOrStudentRepeat(List<StudentListResponseDto> dtos) {
		Set<String> mobiles = Sets.newHashSet();
		for (StudentBaseDto dto : dtos) {
			mobiles.add(dto.getMobile());
			if (StringUtils.isNotBlank(dto.getContacts2Mobile())) {
				mobiles.add(dto.getContacts2Mobile());
			}
			if (StringUtils.isNotBlank(dto.getContactsMobile())) {
				mobiles.add(dto.getContactsMobile());
			}
		}
		// One batched query returns a count for each mobile in the set, and the second loop only
		// reads this map.
		Map<String, Integer> mobileCountMap = clueDao.getCountByMobiles(mobiles);
		// hasRepeat is only ever set to true here, so a row with no count above 1 keeps whatever
		// value it already had.
		for (StudentBaseDto dto : dtos) {
			if (StringUtils.isNotBlank(dto.getMobile())) {
				// Only a count above 1 marks a repeat; a count of exactly 1 does not. The checks
				// run in the order main, contacts, contacts2 and stop at the first hit.
				if (mobileCountMap.get(dto.getMobile()) > 1) {
					dto.setHasRepeat(true);
					continue;
				}
			}
			if (StringUtils.isNotBlank(dto.getContactsMobile())) {
				if (mobileCountMap.get(dto.getContactsMobile()) > 1) {
					dto.setHasRepeat(true);
					continue;
				}
			}
			if (StringUtils.isNotBlank(dto.getContacts2Mobile())) {
				if (mobileCountMap.get(dto.getContacts2Mobile()) > 1) {
					dto.setHasRepeat(true);
				}
			}
		}
	}

	@Override
	public List<StudentListResponseDto> getClueListByParams(ClueListReqDto dto, PageDto page) {
		// Only non-null fields and non-empty id collections become parameters, so each absent
		// field drops its filter.
		Map<String, Object> params = Maps.newHashMap();
		if (dto.getChannelType() != null) {
			params.put("channelType", dto.getChannelType());
		}
		if (dto.getConsultStatus() != null) {
			params.put("consultStatus", dto.getConsultStatus());
		}
		if (dto.getMobile() != null) {
			params.put("mobile", dto.getMobile());
		}
		if (dto.getName() != null) {
			params.put("name", dto.getName());
		}
		if (dto.getStudyPhase() != null) {
			params.put("studyPhase", dto.getStudyPhase());
		}
		if (dto.getTmkId() != null) {
			params.put("tmkId", dto.getTmkId());
		}
		if (dto.getAdviserId() != null) {
			params.put("adviserId", dto.getAdviserId());
		}
		if (dto.getSchoolId() != null) {
			params.put("schoolId", dto.getSchoolId());
		}
		if (CollectionUtils.isNotEmpty(dto.getUserSchoolIds())) {
			params.put("userSchoolIds", dto.getUserSchoolIds());
		}
		if (dto.getOceanClueType() != null) {
			params.put("oceanClueType", dto.getOceanClueType());
		}
		if (CollectionUtils.isNotEmpty(dto.getUserIds())) {
			params.put("userIds", dto.getUserIds());
		}
		if (dto.getStatus() != null) {
			params.put("status", dto.getStatus());
		}
		if (dto.getClueType() != null) {
			params.put("clueType", dto.getClueType());
		}
		if (dto.getMarketId() != null) {
			params.put("marketId", dto.getMarketId());
		}

		if (dto.getCanRecommend() != null) {
			params.put("canRecommend", dto.getCanRecommend());
		}
		if (dto.getHasIntermediary() != null) {
			params.put("hasIntermediary", dto.getHasIntermediary());
		}

		// Both bounds are needed; with only one of them no time filter is applied.
		if (dto.getStartTime() != null && dto.getEndTime() != null) {
			params.put("startTime", dto.getStartTime());
			params.put("endTime", dto.getEndTime());
		}
		// page goes to the DAO unchanged together with the map.
		List<Student> students = clueDao.getClueListParams(params, page);
		// An empty page returns a new empty list without calling wrapResult, so no name lookups
		// run.
		if (CollectionUtils.isEmpty(students)) {
			return Lists.newArrayList();
		}
		return wrapResult(students);
	}

	@Override
	public List<StudentListResponseDto> getWechatClueListByParams(ClueListReqDto dto, PageDto page) {
		// Only name and userIds are optional filters here; the channel, time and ownership filters
		// of the general clue list are not offered.
		Map<String, Object> params = Maps.newHashMap();
		if (dto.getName() != null) {
			params.put("name", dto.getName());
		}
		if (CollectionUtils.isNotEmpty(dto.getUserIds())) {
			params.put("userIds", dto.getUserIds());
		}
		// Status and clueType are always put, even when they are null.
		params.put("status", dto.getStatus());
		params.put("clueType", dto.getClueType());
		List<Student> students = clueDao.getWechatClueListParams(params, page);
		if (CollectionUtils.isEmpty(students)) {
			return Lists.newArrayList();
		}
		return wrapResult(students);
	}

	@Override
	public List<StudentListResponseDto> getStudentListByParams(StudentListReqDto dto, PageDto page) {
		// Same pattern as the clue list: null fields and empty collections add no parameter. This
		// map also carries browseType, assistantId and bindWechat, which the clue list never puts.
		Map<String, Object> params = Maps.newHashMap();
		if (dto.getMobile() != null)
			params.put("mobile", dto.getMobile());
		if (dto.getName() != null)
			params.put("name", dto.getName());
		if (dto.getAssistantId() != null)
			params.put("assistantId", dto.getAssistantId());
		if (dto.getSchoolId() != null)
			params.put("schoolId", dto.getSchoolId());
		if (dto.getBrowseType() != null)
			params.put("browseType", dto.getBrowseType());
		if (CollectionUtils.isNotEmpty(dto.getUserSchoolIds()))
			params.put("userSchoolIds", dto.getUserSchoolIds());
		if (CollectionUtils.isNotEmpty(dto.getUserIds()))
			params.put("userIds", dto.getUserIds());
		if (dto.getBindWechat() != null)
			params.put("bindWechat", dto.getBindWechat());
		if (dto.getCanRecommend() != null)
			params.put("canRecommend", dto.getCanRecommend());
		if (dto.getHasIntermediary() != null)
			params.put("hasIntermediary", dto.getHasIntermediary());
		if (dto.getMarketId() != null)
			params.put("marketId", dto.getMarketId());
		if (dto.getAdviserId() != null)
			params.put("adviserId", dto.getAdviserId());
		if (dto.getStartTime() != null && dto.getEndTime() != null) {
			params.put("startTime", dto.getStartTime());
			// The end bound is pushed one day later by 24*60*60*1000 = 86,400,000 ms. An end date
			// at midnight therefore includes that whole day. The clue list above passes endTime
			// unchanged.
			params.put("endTime", dto.getEndTime() + 24 * 60 * 60 * 1000);
		}
		List<Student> students = studentDao.getStudentListParams(params, page);
		if (CollectionUtils.isEmpty(students)) {
			return Lists.newArrayList();
		}
		return wrapResult(students);
	}

	@Override
	public List<StudentListResponseDto> getWechatStudentListByParams(Map<String, Object> params, PageDto page) {
		// The caller builds the parameter map, so its keys must match what the WeChat student
		// query reads; the map goes through unchanged.
		List<Student> students = studentDao.getWechatStudentListParams(params, page);
		if (CollectionUtils.isEmpty(students)) {
			return Lists.newArrayList();
		}
		return wrapResult(students);
	}

	@Override
	public List<StudentListResponseDto> wrapResult(List<Student> students) {
		// Ids are read from the rows by property name through BaseUtils.getPropertiesList, so each
		// string must match a Student property name.
		Set<Long> userIds = Sets.newHashSet();
		userIds.addAll(BaseUtils.getPropertiesList(students, "creatorId"));
		userIds.addAll(BaseUtils.getPropertiesList(students, "tmkId"));
		userIds.addAll(BaseUtils.getPropertiesList(students, "assistantId"));
		userIds.addAll(BaseUtils.getPropertiesList(students, "adviserId"));
		userIds.addAll(BaseUtils.getPropertiesList(students, "marketId"));
		// School ids and subject ids each get their own set and their own batch query.
		Set<Long> schoolIds = BaseUtils.getPropertiesList(students, "schoolId");
		Set<Long> subjectIds = BaseUtils.getPropertiesList(students, "subjectId");

		// The ids of all five roles share one set, so a single user query serves creator, tmk,
		// assistant, adviser and market.
		Map<Long, User> userMap = this.getUsersMap(userIds);
		Map<Long, School> schoolMap = this.getSchoolsMap(schoolIds);
		Map<Long, Subject> sujectMap = this.getSubjectsMap(subjectIds);

		List<StudentListResponseDto> dtos = Lists.newArrayList();
		for (Student student : students) {
			// toDto copies the row's own fields first; the seven name fields are then filled from
			// the maps.
			StudentListResponseDto clueTmkResponseDto = new StudentListResponseDto();
			StudentListResponseDto.toDto(student, clueTmkResponseDto);
			// An id with no entry in its map leaves that name null rather than failing, so rows
			// with unknown or unset users still come back.
			clueTmkResponseDto.setTmkName(userMap.get(student.getTmkId()) == null ? null : userMap.get(student.getTmkId()).getName());
			clueTmkResponseDto.setCreatorName(userMap.get(student.getCreatorId()) == null ? null : userMap.get(student.getCreatorId()).getName());
			clueTmkResponseDto.setAdviserName(userMap.get(student.getAdviserId()) == null ? null : userMap.get(student.getAdviserId()).getName());
			clueTmkResponseDto.setSchoolName(schoolMap.get(student.getSchoolId()) == null ? null : schoolMap.get(student.getSchoolId()).getName());
			clueTmkResponseDto.setSubjectName(sujectMap.get(student.getSubjectId()) == null ? null : sujectMap.get(student.getSubjectId()).getName());
			clueTmkResponseDto.setAssistantName(userMap.get(student.getAssistantId()) == null ? null : userMap.get(student.getAssistantId()).getName());
			clueTmkResponseDto.setMarketName(userMap.get(student.getMarketId()) == null ? null : userMap.get(student.getMarketId()).getName());
			dtos.add(clueTmkResponseDto);
		}
		return dtos;
	}

	@Transactional(readOnly = true)
	@Override
	public ClueMergeRespDto getClueMergeInfo(long clueOne, long clueAnother) {
		// Read-only: both clues become name/value lists for side-by-side display, and nothing is
		// written.
		ClueMergeRespDto dto = new ClueMergeRespDto();
		// Each id is checked on its own, so a missing first clue throws before the second one is
		// read.
		Student clue1 = clueDao.getClueById(clueOne);
		if (clue1 == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
		}
		Student clue2 = clueDao.getClueById(clueAnother);
		if (clue2 == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
		}
		// Both lists are built the same way; the loops below only add display values, chosen by
		// the suffix of each entry's name.
		List<ClueMergeMapDto> listOne = ClueMergeMapDto.toClueMerMap(clue1);
		List<ClueMergeMapDto> listAnother = ClueMergeMapDto.toClueMerMap(clue2);

		for (ClueMergeMapDto mergeDto : listOne) {
			// Any entry whose name ends in schoolId, subjectId, adviserId or tmkId gets a
			// looked-up name, and other entries keep no display value. Each match runs its own
			// query, so one clue costs up to one query per id field.
			if (mergeDto.getName().endsWith("schoolId")) {
				// The cast relies on the values of these id entries being Long.
				School school = schoolDao.querySchoolById((Long)mergeDto.getValue(), "name");
				mergeDto.setDisplayValue(school == null ? null : school.getName());
			}
			if (mergeDto.getName().endsWith("subjectId")) {
				Subject subject = subjectDao.getSujectById((Long)mergeDto.getValue());
				mergeDto.setDisplayValue(subject == null ? null : subject.getName());
			}
			// Adviser and tmk names come from getNormalUserById; a null result leaves the display
			// value null.
			if (mergeDto.getName().endsWith("adviserId") || mergeDto.getName().endsWith("tmkId")) {
				User user = userDao.getNormalUserById((Long)mergeDto.getValue());
				mergeDto.setDisplayValue(user == null ? null : user.getName());
			}
		}
		// Same lookups for the second clue; keep this loop in step with the one above so both
		// sides show the same kinds of names.
		for (ClueMergeMapDto mergeDto : listAnother) {
			if (mergeDto.getName().endsWith("schoolId")) {
				School school = schoolDao.querySchoolById((Long)mergeDto.getValue(), "name");
				mergeDto.setDisplayValue(school == null ? null : school.getName());
			}
			if (mergeDto.getName().endsWith("subjectId")) {
				Subject subject = subjectDao.getSujectById((Long)mergeDto.getValue());
				mergeDto.setDisplayValue(subject == null ? null : subject.getName());
			}
			if (mergeDto.getName().endsWith("adviserId") || mergeDto.getName().endsWith("tmkId")) {
				User user = userDao.getNormalUserById((Long)mergeDto.getValue());
				mergeDto.setDisplayValue(user == null ? null : user.getName());
			}
		}

		// The ids and names of both clues are returned next to the lists, so the two sides can be
		// told apart.
		dto.setClueAnother(listAnother);
		dto.setClueOne(listOne);
		dto.setClueOneId(clue1.getId());
		dto.setClueOneName(clue1.getName());
		dto.setClueAnotherId(clue2.getId());
		dto.setClueAnotherName(clue2.getName());
		return dto;
	}

	/**
	 * Comment transfer, back-log changes, both clue updates and the op record share one
	 * transaction. An exception in any step rolls them all back.
	 */
	@Transactional(rollbackFor = Exception.class)
	@Override
	public long mergeClueInfo(ClueMergeReqDto dto) {
		// The primary clue (kept) and the minor clue (removed) are read first, and either one
		// missing aborts before any write.
		Student clue1 = clueDao.getClueById(dto.getPrimaryClueId());
		if (clue1 == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
		}
		Student clue2 = clueDao.getClueById(dto.getMinorClueId());
		if (clue2 == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
		}
		//1.备注转移到主线索
		studentCommentDao.transferCommentsToClue(clue2.getId(), clue1.getId());
		//主线索跟进原因转移，并删除重复的
		List<BackLogUserList> minorbackLogs = backLogUserListDao.getBackLogByUserIds(Sets.newHashSet(dto.getMinorClueId()), 1);
		// Both lookups pass the clue id as the user id with type 1, the same type the delete below
		// uses, so these back-log links are keyed by clue id.
		List<BackLogUserList> majorbackLogs = backLogUserListDao.getBackLogByUserIds(Sets.newHashSet(dto.getPrimaryClueId()), 1);
		// Duplicates can only exist when both clues have links. If either side has none, no delete
		// runs and the transfer below moves every link.
		if (CollectionUtils.isNotEmpty(minorbackLogs) && CollectionUtils.isNotEmpty(majorbackLogs)) {
			Set<Long> minorBackLogIds = BaseUtils.getPropertiesList(minorbackLogs, "backLogId");
			Set<Long> majorBackLogIds = BaseUtils.getPropertiesList(majorbackLogs, "backLogId");
			// retainAll turns minorBackLogIds into the intersection. For example, minor {5, 7} and
			// major {7, 9} give {7}, and only the minor clue's link to 7 is deleted.
			minorBackLogIds.retainAll(majorBackLogIds);
			if (CollectionUtils.isNotEmpty(minorBackLogIds)) {
				Map<String, Object> params = Maps.newHashMap();
				params.put("backLogId", minorBackLogIds);
				params.put("userId", dto.getMinorClueId());
				params.put("type", 1);
				backLogUserListDao.delByCondition(params);
			}
		}
		// This must run after the duplicate links are deleted. Otherwise the shared back logs
		// would be moved onto the primary a second time.
		backLogDao.transferBackLogToClue(clue2.getId(), clue1.getId());
		// 保存，并更新流水
		String fromName = clue1.getName(), targetName = clue2.getName();
		// fromName and targetName are taken just before this call because merMapToStudent writes
		// the chosen values into clue1 and may replace its name. The op record then shows the
		// primary's old name, the minor's name and the merged name.
		ClueMergeBaseReq.merMapToStudent(dto.getValues(), clue1);
		// Ownership after the merge decides type and status. With no adviser and no tmk (both 0)
		// the clue goes to the ocean pool, and oceanClueType defaults to CLAIM when it is unset
		// (0). With an adviser it becomes private with status CLUE. With only a tmk it becomes
		// private with status TMK. An allocation time is stamped only when it is missing, so an
		// existing time is kept.
		if (clue1.getAdviserId() == 0 && clue1.getTmkId() == 0) {
			clue1.setClueType(ClueType.OCEAN.getType());
			if (clue1.getOceanClueType() == 0) {
				clue1.setOceanClueType(OceanClueType.CLAIM.getType());
			}
		} else {
			if (clue1.getAdviserId() != 0) {
				clue1.setClueType(ClueType.PRIVATE.getType());
				clue1.setStatus(ClueStatus.CLUE.getStatus());
				if (clue1.getAdviserAllocateTime() == null) {
					clue1.setAdviserAllocateTime(new Date());
				}
			} else {
				clue1.setClueType(ClueType.PRIVATE.getType());
				clue1.setStatus(ClueStatus.TMK.getStatus());
				if (clue1.getTmkAllocateTime() == null) {
					clue1.setTmkAllocateTime(new Date());
				}
			}
		}
		clue1.setUpdateTime(new Date());
		// The merged primary is written before the minor clue is marked deleted, and both writes
		// share the method's transaction.
		clueDao.update(clue1, true);
		// 废弃线索2
		clue2.setIsDel(DeleteStatus.DELETED.getValue());
		clue2.setUpdateTime(new Date());
		// The minor clue is soft-deleted: its row stays with isDel set to DELETED, and only the
		// two changed field names are passed to update.
		clueDao.update(clue2, "isDel", "updateTime");
		// 记录流水
		addOpRecord(clue1.getId(), fromName, targetName, clue1.getName(), clue1.getMobile());
		return clue1.getId();
	}

	/**
	 * Fills the MERGE_CLUE template with four values in this order: old primary name, minor name,
	 * merged name and merged mobile. It stores the record under the primary id and credits it to
	 * the user returned by LoginUtil.getCurrentUser.
	 */
	void addOpRecord(Long id, String fromName, String targetName, String toName, String toMobile) {
		BaseLoginUser user = LoginUtil.getCurrentUser();
		IdAndNameDto opUser = new IdAndNameDto(user.getUserId(), user.getUserName());
		String content = String.format(OpRecordType.MERGE_CLUE.getContent(), fromName, targetName, toName, toMobile);
		opRecordService.addOpRecord(id, OpRecordType.MERGE_CLUE, content, opUser);

	}

	@Transactional(readOnly = true)
	@Override
	public List<RepeatClueRespDto> getRepeatClueList(String mobile, String name) {
		// A blank mobile skips the query, and the method returns an empty list.
		List<Student> mobileStudents = Lists.newArrayList();
		if (StringUtils.isNotBlank(mobile)) {
			mobileStudents = clueDao.getRepeatCluesByMobiles(Lists.newArrayList(mobile));
		}
		// Rows are de-duplicated by id; the first copy is kept and the DAO's order is preserved.
		Set<Long> hasSutdents = Sets.newHashSet();
		List<Student> students = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(mobileStudents)) {
			for (Student mobileStudent : mobileStudents) {
				if (!hasSutdents.contains(mobileStudent.getId())) {
					students.add(mobileStudent);
					hasSutdents.add(mobileStudent.getId());
				}
			}
		}
		List<RepeatClueRespDto> dtos = Lists.newArrayList();
		if (CollectionUtils.isEmpty(students)) {
			return dtos;
		}
		for (Student repeatStudent : students) {
			RepeatClueRespDto dto = new RepeatClueRespDto();
			dto.setId(repeatStudent.getId());
			dto.setName(repeatStudent.getName());
			dto.setContactsName(repeatStudent.getContactsName());
			dto.setContacts2Name(repeatStudent.getContacts2Name());
			dto.setMobile(repeatStudent.getMobile());
			dto.setContactsMobile(repeatStudent.getContactsMobile());
			dto.setContacts2Mobile(repeatStudent.getContacts2Mobile());
			// A null createTime is sent as 0 rather than as an epoch time.
			dto.setCreateTime(repeatStudent.getCreateTime() == null ? 0 : repeatStudent.getCreateTime().getTime());
			// Student status takes priority. Otherwise the clue status label is followed by a type
			// suffix: invalid, public pool or valid clue. A clueType matching none of the three
			// leaves statusStr unset.
			if (repeatStudent.getStatus() == ClueStatus.STUDENT.getStatus()) {
				dto.setStatusStr(ClueStatus.STUDENT.getLabel());
			} else {
				if (repeatStudent.getClueType() == ClueType.INVALID.getType()) {
					dto.setStatusStr(ClueStatus.get(repeatStudent.getStatus()).getLabel() + "无效线索");
				}
				if (repeatStudent.getClueType() == ClueType.OCEAN.getType()) {
					dto.setStatusStr(ClueStatus.get(repeatStudent.getStatus()).getLabel() + "公海线索");
				}
				if (repeatStudent.getClueType() == ClueType.PRIVATE.getType()) {
					dto.setStatusStr(ClueStatus.get(repeatStudent.getStatus()).getLabel() + "有效线索");
				}
			}
			dtos.add(dto);
		}
		return dtos;
	}

	@Transactional(readOnly = true)
	@Override
	public List<RepeatClueRespDto> getRepeatClueList(long id) {
		Student student = studentDao.getStudentAndClueById(id);
		if (student == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "线索不存在");
		}
		// Up to three non-blank numbers are collected. The set folds a contact number that equals
		// the main one, so each number is queried once.
		Set<String> mobiles = Sets.newHashSet();
		if (StringUtils.isNotBlank(student.getMobile())) {
			mobiles.add(student.getMobile());
		}
		if (StringUtils.isNotBlank(student.getContacts2Mobile())) {
			mobiles.add(student.getContacts2Mobile());
		}
		if (StringUtils.isNotBlank(student.getContactsMobile())) {
			mobiles.add(student.getContactsMobile());
		}
		List<Student> mobileStudents = Lists.newArrayList();
		// With no usable number, no query runs and an empty list is returned.
		if (CollectionUtils.isNotEmpty(mobiles)) {
			mobileStudents = clueDao.getRepeatCluesByMobiles(mobiles);
		}
		// If the query returns a row more than once, for example because it matched two numbers,
		// only its first copy is kept.
		Set<Long> hasSutdents = Sets.newHashSet();
		List<Student> students = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(mobileStudents)) {
			for (Student mobileStudent : mobileStudents) {
				if (!hasSutdents.contains(mobileStudent.getId())) {
					students.add(mobileStudent);
					hasSutdents.add(mobileStudent.getId());
				}
			}
		}
		List<RepeatClueRespDto> dtos = Lists.newArrayList();
		if (CollectionUtils.isEmpty(students)) {
			return dtos;
		}
		// Creator, tmk and adviser names are looked up through three separate user queries.
		Set<Long> creatorIds = BaseUtils.getPropertiesList(students, "creatorId");
		Set<Long> tmkIds = BaseUtils.getPropertiesList(students, "tmkId");
		Set<Long> adviserIds = BaseUtils.getPropertiesList(students, "adviserId");
		Map<Long, User> creatorMap = this.getUsersMap(creatorIds);
		Map<Long, User> tmkMap = this.getUsersMap(tmkIds);
		Map<Long, User> adviserMap = this.getUsersMap(adviserIds);

		for (Student repeatStudent : students) {
			RepeatClueRespDto dto = new RepeatClueRespDto();
			dto.setId(repeatStudent.getId());
			dto.setName(repeatStudent.getName());
			dto.setContactsName(repeatStudent.getContactsName());
			dto.setContacts2Name(repeatStudent.getContacts2Name());
			dto.setMobile(repeatStudent.getMobile());
			dto.setContactsMobile(repeatStudent.getContactsMobile());
			dto.setContacts2Mobile(repeatStudent.getContacts2Mobile());
			dto.setCreateTime(repeatStudent.getCreateTime() == null ? 0 : repeatStudent.getCreateTime().getTime());
			dto.setTmkName(tmkMap.get(repeatStudent.getTmkId()) == null ? null : tmkMap.get(repeatStudent.getTmkId()).getName());
			dto.setCreatorName(creatorMap.get(repeatStudent.getCreatorId()) == null ? null : creatorMap.get(repeatStudent.getCreatorId()).getName());
			dto.setAdviserName(adviserMap.get(repeatStudent.getAdviserId()) == null ? null : adviserMap.get(repeatStudent.getAdviserId()).getName());

			// Same status labels as in the mobile-based overload above; change the two together.
			if (repeatStudent.getStatus() == ClueStatus.STUDENT.getStatus()) {
				dto.setStatusStr(ClueStatus.STUDENT.getLabel());
			} else {
				if (repeatStudent.getClueType() == ClueType.INVALID.getType()) {
					dto.setStatusStr(ClueStatus.get(repeatStudent.getStatus()).getLabel() + "无效线索");
				}
				if (repeatStudent.getClueType() == ClueType.OCEAN.getType()) {
					dto.setStatusStr(ClueStatus.get(repeatStudent.getStatus()).getLabel() + "公海线索");
				}
				if (repeatStudent.getClueType() == ClueType.PRIVATE.getType()) {
					dto.setStatusStr(ClueStatus.get(repeatStudent.getStatus()).getLabel() + "有效线索");
				}
			}
			dtos.add(dto);
		}
		return dtos;
	}

	@Override
	public void saveBefore(StudentBaseDto dto) {
		// Checks run top to bottom and the first failure throws, so the caller sees one message at
		// a time. Name and mobile are only checked for null, so an empty string passes.
		if (dto.getName() == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "姓名不能为空");
		}
		if (dto.getMobile() == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "手机号不能为空");
		}
		if (dto.getSchoolId() == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "校区不能为空");
		}
		// The school must exist as well as be given, which costs one query on every call.
		if (schoolDao.querySchoolById(dto.getSchoolId()) == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "校区不存在");
		}

		// A channel code that ChannelType.get cannot resolve is refused, just like a missing one.
		if (dto.getChannelType() == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "来源渠道不能为空");
		}
		if (ChannelType.get(dto.getChannelType()) == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "来源渠道不存在");
		}
		if (dto.getSourceDetail() == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "来源明细不能为空");
		}

		// For the optional codes, null and 0 both mean unset and skip the check; any other value
		// must resolve through its enum's get or through the DAO. For example, gender 0 passes,
		// while a gender code that GenderType does not know throws.
		if (dto.getRelationType() != null && dto.getRelationType() != 0) {
			if (RelationType.get(dto.getRelationType()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户关系类型不存在");
			}
		}
		if (dto.getContacts2RelationType() != null && dto.getContacts2RelationType() != 0) {
			if (RelationType.get(dto.getContacts2RelationType()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户关系类型不存在");
			}
		}
		if (dto.getContactsRelationType() != null && dto.getContactsRelationType() != 0) {
			if (RelationType.get(dto.getContactsRelationType()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户关系类型不存在");
			}
		}
		if (dto.getCanRecommend() != null && dto.getCanRecommend() != 0) {
			if (YesOrNoType.get(dto.getCanRecommend()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "是否可推荐类型不存在");
			}
		}
		if (dto.getHasDeposite() != null && dto.getHasDeposite() != 0) {
			if (YesOrNoType.get(dto.getHasDeposite()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "是否缴纳定金类型不存在");
			}
		}
		if (dto.getGender() != null && dto.getGender() != 0) {
			if (GenderType.get(dto.getGender()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "性别不存在");
			}
		}
		// subjectId is checked against the database rather than an enum, so a nonzero id needs an
		// existing subject row.
		if (dto.getSubjectId() != null && dto.getSubjectId() != 0) {
			if (subjectDao.getSujectById(dto.getSubjectId()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "预期课程不存在");
			}
		}
		if (dto.getHasIntermediary() != null && dto.getHasIntermediary() != 0) {
			if (YesOrNoType.get(dto.getHasIntermediary()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "既定中介不存在");
			}
		}
		if (dto.getConsultStatus() != null && dto.getConsultStatus() != 0) {
			if (ConsultStatus.get(dto.getConsultStatus()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "跟进状态不存在");
			}
		}
		if (dto.getStudyPhase() != null && dto.getStudyPhase() != 0) {
			if (StudyPhase.get(dto.getStudyPhase()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "意向级别不存在");
			}
		}
		if (dto.getTakeExam() != null && dto.getTakeExam() != 0) {
			if (YesOrNoType.get(dto.getTakeExam()) == null) {
				throw new BusinessException(WedoErrorCode.PARAM_ERROR, "是否参加考试不存在");
			}
		}
	}

	@Override
	public List<CallMobileRespDto> getStudentMobiles(long studentId) {
		// Builds up to three callable entries in a fixed order: the main mobile with the student's
		// own name and relation, then contacts, then contacts2. Blank numbers are skipped, so the
		// list may be empty.
		Student student = studentDao.getStudentAndClueById(studentId);
		if (student == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
		}
		List<CallMobileRespDto> dtos = Lists.newArrayList();
		if (StringUtils.isNotBlank(student.getMobile())) {
			CallMobileRespDto dto = new CallMobileRespDto();
			dto.setMobile(student.getMobile());
			dto.setName(student.getName());
			dto.setRelationType(student.getRelationType());
			// An unknown relation code keeps its numeric value but gets a null label.
			dto.setRelationTypeStr(RelationType.get(student.getRelationType()) == null ? null : RelationType.get(student.getRelationType()).getLabel());
			dtos.add(dto);
		}
		if (StringUtils.isNotBlank(student.getContactsMobile())) {
			CallMobileRespDto dto = new CallMobileRespDto();
			dto.setMobile(student.getContactsMobile());
			dto.setName(student.getContactsName());
			dto.setRelationType(student.getContactsRelationType());
			dto.setRelationTypeStr(
					RelationType.get(student.getContactsRelationType()) == null ? null : RelationType.get(student.getContactsRelationType()).getLabel());
			dtos.add(dto);
		}
		if (StringUtils.isNotBlank(student.getContacts2Mobile())) {
			CallMobileRespDto dto = new CallMobileRespDto();
			dto.setMobile(student.getContacts2Mobile());
			dto.setName(student.getContacts2Name());
			dto.setRelationType(student.getContacts2RelationType());
			dto.setRelationTypeStr(
					RelationType.get(student.getContacts2RelationType()) == null ? null : RelationType.get(student.getContacts2RelationType()).getLabel());
			dtos.add(dto);
		}
		return dtos;
	}

	@Override
	public List<Student> getStudentByOpenId(String openId) {
		// A blank openId is refused before any query.
		if (StringUtils.isBlank(openId)) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "微信认证失败");
		}
		// Bindings are filtered by the STUDENT role, and each binding's userId is read as a
		// student id.
		List<WechatMobile> wechatMobiles = wechatMobileDao.getWechatMobilesByOpenId(openId, UserRole.STUDENT.getRole());
		if (CollectionUtils.isNotEmpty(wechatMobiles)) {
			Set<Long> studentId = BaseUtils.getPropertiesList(wechatMobiles, "userId");
			List<Student> students = studentDao.getStudentByIds(studentId);
			if (CollectionUtils.isNotEmpty(students)) {
				return students;
			}
		}
		// No binding, or bindings whose students are not found, both lead to an empty list.
		return Lists.newArrayList();
	}

	@Override
	public List<Student> getStudentParentByOpenId(String openId) {
		if (StringUtils.isBlank(openId)) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "微信认证失败");
		}
		// Same flow under the PARENT role; the rows returned are the students the parent is bound
		// to, not records of the parent.
		List<WechatMobile> wechatMobiles = wechatMobileDao.getWechatMobilesByOpenId(openId, UserRole.PARENT.getRole());
		if (CollectionUtils.isNotEmpty(wechatMobiles)) {
			Set<Long> studentId = BaseUtils.getPropertiesList(wechatMobiles, "userId");
			List<Student> students = studentDao.getStudentByIds(studentId);
			if (CollectionUtils.isNotEmpty(students)) {
				return students;
			}
		}
		return Lists.newArrayList();
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public List<Student> getAndUpdateStudent(String mobile, String openId) {
		// Every student the WeChat query finds for this mobile gets the openId on its own row and
		// a new STUDENT binding row.
		List<Student> students = studentDao.getWechatStudentListByMobile(mobile);
		List<WechatMobile> wechatMobiles = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(students)) {
			for (Student student : students) {
				student.setWeixinOpenId(openId);
				student.setUpdateTime(new Date());
				// Only updateTime and weixinOpenId are named for the update.
				studentDao.update(student, "updateTime", "weixinOpenId");
				// No existing binding rows are looked up here, so each call adds one new row per
				// matched student.
				WechatMobile wechatMobile = new WechatMobile();
				wechatMobile.setMobile(mobile);
				wechatMobile.setUserId(student.getId());
				wechatMobile.setUserRole(UserRole.STUDENT.getRole());
				wechatMobile.setWeixinOpenId(openId);
				wechatMobile.setCreateTime(new Date());
				wechatMobiles.add(wechatMobile);
			}
			// All bindings are saved in one saveAll after the loop; if it throws, the transaction
			// also undoes the student updates made in the loop.
			wechatMobileDao.saveAll(wechatMobiles);
		}
		// The DAO's list is returned with each student now carrying the new openId.
		return students;
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public List<Student> getAndUpdateStudentParent(String mobile, String openId) {

		// Unlike the student variant, the student rows are never changed here; only binding rows
		// are replaced.
		List<Student> students = studentDao.getWechatStudentParentListByMobile(mobile);
		List<WechatMobile> wechatMobiles = Lists.newArrayList();
		if (CollectionUtils.isNotEmpty(students)) {
			for (Student student : students) {
				// Existing parent rows for the same mobile and student are deleted first.
				// Rebinding therefore leaves one row per student, carrying the new openId.
				List<WechatMobile> oldStudents = wechatMobileDao.getWechatMobiles(mobile, student.getId(), UserRole.PARENT.getRole());
				if (CollectionUtils.isNotEmpty(oldStudents)) {
					wechatMobileDao.delByIds(BaseUtils.getPropertiesList(oldStudents, "id"));
				}
				WechatMobile wechatMobile = new WechatMobile();
				wechatMobile.setMobile(mobile);
				wechatMobile.setUserId(student.getId());
				wechatMobile.setUserRole(UserRole.PARENT.getRole());
				wechatMobile.setWeixinOpenId(openId);
				wechatMobile.setCreateTime(new Date());
				wechatMobiles.add(wechatMobile);
			}
			// The new parent rows are saved together after all old rows for the matched students
			// have been deleted.
			wechatMobileDao.saveAll(wechatMobiles);
		}
		return students;
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public void unbindWechat(long id, String mobile) {
		// Only STUDENT bindings that match both this mobile and this student id are removed.
		List<WechatMobile> wechatMobiles = wechatMobileDao.getWechatMobiles(mobile, id, UserRole.STUDENT.getRole());
		if (CollectionUtils.isNotEmpty(wechatMobiles)) {
			// The ids are read before the delete so that the affected students can still be found
			// afterwards.
			Set<Long> wechatMobileIds = BaseUtils.getPropertiesList(wechatMobiles, "id");
			Set<Long> studentIds = BaseUtils.getPropertiesList(wechatMobiles, "userId");
			wechatMobileDao.delByIds(wechatMobileIds);
			// The count is taken after the delete, so the removed rows are not counted. A student
			// still bound through another mobile keeps its openId. Only when no binding remains is
			// weixinOpenId cleared.
			Map<Long, Integer> studentCountMap = wechatMobileDao.getStudentWechatCountMap(studentIds);
			List<Student> students = studentDao.getStudentByIds(studentIds);
			if (CollectionUtils.isNotEmpty(students)) {
				for (Student student : students) {
					Integer count = studentCountMap.get(student.getId());
					// A student with no entry in the count map is treated the same as a count of
					// zero.
					if (count == null || count == NumberUtils.INTEGER_ZERO) {
						student.setWeixinOpenId(null);
						studentDao.update(student, true, "weixinOpenId");
					}
				}
			}
		}
	}

	@Override
	public void unbindParentWechat(long userId, int userRole, String openId) {
		// Deletes by user id, role and openId together, so only rows matching all three go and
		// other openIds for the same user stay. The role comes from the caller, the student row is
		// not touched, and the method carries no transaction annotation.
		Map<String, Object> params = Maps.newHashMap();
		params.put("userId", userId);
		params.put("userRole", userRole);
		params.put("weixinOpenId", openId);
		log.info("unbindParentWechat.userId:{}, userRole:{}, openId:{}", userId, userRole, openId);
		wechatMobileDao.delByCondition(params);
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public void modifyHeadImg(long id, String url) {
		// The url is stored as given without any check; only pic and updateTime are named for the
		// update.
		Student student = studentDao.getStudentById(id);
		if (student == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "学员不存在");
		}
		student.setPic(url);
		student.setUpdateTime(new Date());
		studentDao.update(student, "pic", "updateTime");
	}

	@Override
	public long getClueCountByUserId(long userId) {
		// The user must be found by getNormalUserById before the clues are counted.
		User user = userDao.getNormalUserById(userId);
		if (user == null) {
			throw new BusinessException(WedoErrorCode.PARAM_ERROR, "用户不存在或者已被禁用");
		}
		return clueDao.getClueCountByUserId(userId);
	}

	/**
	 * 获取id中数据对应的User
	 * @param userIds 用户Id值
	 * @return Map<userId,User>
	 */
	private Map<Long, User> getUsersMap(Collection<Long> userIds) {
		// Only id and name are loaded, so other fields of the mapped users are unset. An empty
		// result gives an empty map.
		List<User> users = userDao.getNoDelUsersByIds(userIds, "id", "name");
		if (CollectionUtils.isEmpty(users)) {
			return Maps.newHashMap();
		}
		// listToMap keys each row by its id property; callers look names up by id and treat a
		// missing key as an unknown user.
		return BaseUtils.listToMap(users, "id");
	}

	/**
	 * 获取schoolIds对应的学校名称
	 */
	private Map<Long, School> getSchoolsMap(Collection<Long> schoolIds) {
		// Only id and name are loaded; an empty result gives an empty map.
		List<School> schools = schoolDao.querySchoolByIds(schoolIds, "id", "name");
		if (CollectionUtils.isEmpty(schools)) {
			return Maps.newHashMap();
		}
		return BaseUtils.listToMap(schools, "id");
	}

	/**
	 * 获取subjectIds对应的课程
	 */
	private Map<Long, Subject> getSubjectsMap(Collection<Long> subjectIds) {
		// Only id and name are loaded; an empty result gives an empty map.
		List<Subject> sujects = subjectDao.getSubjectIds(subjectIds, "id", "name");
		if (CollectionUtils.isEmpty(sujects)) {
			return Maps.newHashMap();
		}
		return BaseUtils.listToMap(sujects, "id");
	}

	/**
	 * 申请线索延长跟进时间
	 * 1. 剩余跟进时间小于等于30天时，才能申请延长跟进时间
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delayFollowTime(Long id, String remark) {
		// The checks run in order: the clue exists, it has an adviser, it has no pending request
		// and it is inside the 30-day window. Only then is a record saved.
		Student student = studentDao.getById(id);
		if (student != null) {
			Long adviserId = student.getAdviserId();
			// A clue without an adviser (id 0) cannot apply. A missing clue is refused in the
			// outer else.
			if (adviserId > 0) {
				// At most one ongoing application per clue and adviser is allowed. A second one
				// while the first is pending is refused.
				List<AuditRecord> records = auditRecordDao.queryDelayFowllowTimeRecord(id, adviserId, Sets.newHashSet(AuditStatus.ONGOING.getStatus()));
				if (CollectionUtils.isNotEmpty(records)) {
					//该线索已经有一笔申请正在审批中
					throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您的申请正在审批中，请耐心等待审批");
				}
				records = auditRecordDao.queryDelayFowllowTimeRecord(id, adviserId, Sets.newHashSet(AuditStatus.PASS.getStatus()));
				//自分配咨询顾问起已超过30天
				int alreadyDays = DateUtil.getDateDiff(student.getAdviserAllocateTime(), new Date());
				// The application is refused once the day difference from adviser allocation
				// exceeds 30.
				if (alreadyDays > 30) {
					String returnMessage = String.format("剩余跟进时间小于等于%s天时，才能申请延长跟进时间", 30);
					throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, returnMessage);
				}
				Date now = new Date();
				BaseLoginUser user = LoginUtil.getCurrentUser();
				// The record starts as ONGOING with auditor 0, no audit time and an empty audit
				// remark. Its targetId is the clue id, which the ongoing check above and the
				// detail lookup below rely on.
				AuditRecord auditRecord = new AuditRecord();
				// applyId is the logged-in user, who may not be the clue's adviser; the adviser is
				// stored separately in adviserId.
				auditRecord.setApplyId(user.getUserId());
				auditRecord.setApplyRemarks(remark);
				auditRecord.setApplyTime(now);
				auditRecord.setApplyType(ApplyType.DELAY_FOLLOW_TIME.getType());
				auditRecord.setAuditId(0L);
				auditRecord.setAuditTime(null);
				auditRecord.setAuditRemarks("");
				// The DELAY_FOLLOW_TIME template is filled with the clue's name and mobile.
				String content = String.format(ApplyType.DELAY_FOLLOW_TIME.getContent(), student.getName(), student.getMobile());
				auditRecord.setContent(content);
				auditRecord.setCreateTime(now);
				auditRecord.setStatus(AuditStatus.ONGOING.getStatus());
				auditRecord.setTargetId(student.getId());
				auditRecord.setUpdateTime(now);
				auditRecord.setAdviserId(adviserId);
				auditRecordDao.save(auditRecord);
			} else {
				throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有咨询顾问的线索不能延长跟进时间");
			}

		} else {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "线索不存在或已被删除");
		}
	}

	/**
	 * 接收延长线索跟进时间的申请记录Id，并返回相关的信息
	 */
	@Override
	public ClueAuditDetailDto getClueDelayFollowTimeDetail(Long id) {
		// dto stays null, and null is returned, when the target clue is missing or its status is
		// not CLUE; only a missing audit record throws.
		ClueAuditDetailDto dto = null;
		AuditRecord auditRecord = auditRecordDao.getById(id);
		if (auditRecord == null) {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "没有对应的申请记录");
		}
		Long studentId = auditRecord.getTargetId();
		Student student = studentDao.getById(studentId);
		if (student != null && student.getStatus() == ClueStatus.CLUE.getStatus()) {
			dto = new ClueAuditDetailDto();
			dto.setApplyId(auditRecord.getApplyId());
			dto.setApplyRemark(auditRecord.getApplyRemarks());
			// The apply time is returned in epoch milliseconds.
			dto.setApplyTime(auditRecord.getApplyTime().getTime());
			dto.setAuditStatus(auditRecord.getStatus());
			dto.setAuditStatusStr(AuditStatus.get(auditRecord.getStatus()).getLabel());
			dto.setAuditRemark(auditRecord.getAuditRemarks());
			User user = userDao.getById(auditRecord.getApplyId());
			dto.setApplyUserName(user.getName());
			dto.setId(auditRecord.getId());
			dto.setMobile(student.getMobile());
			Long schoolId = student.getSchoolId();
			dto.setSchoolId(schoolId);
			// The school name stays empty when there is no positive school id or the school is not
			// found.
			String schoolName = "";
			if (schoolId != null && schoolId > 0) {
				School school = schoolDao.getById(schoolId);
				if (school != null) {
					schoolName = school.getName();
				}
			}
			dto.setSchoolName(schoolName);
			dto.setStudentId(student.getId());
			dto.setStudentName(student.getName());
			int gender = student.getGender();
			// An unknown gender code is shown as the fixed "unknown" label.
			GenderType genderType = GenderType.get(gender);
			if (genderType != null) {
				dto.setGenderStr(genderType.getLabel());
			} else {
				dto.setGenderStr("未知");
			}

		}
		return dto;
	}

	/**
	 * 有效线索的剩余跟进时间＝最大跟进时间＋延长跟进时间(如果有的话)-已跟进天数
	 */
	@Override
	public int computeLastFollowTime(int maxCCFollowTime, Student student) {
		Date now = new Date();
		// Days since the current adviser was allocated; this is the amount subtracted in the
		// result.
		int lastFollowDate = DateUtil.getDateDiff(student.getAdviserAllocateTime(), now);
		// Only the most recent PASS record for the clue is read. It counts only when it was filed
		// for the student's current adviser, so an extension granted under an earlier adviser adds
		// nothing.
		AuditRecord auditRecord = auditRecordDao.queryLastDelayFowllowTimeRecord(student.getId(), AuditStatus.PASS.getStatus());
		int delayFollowTime = NumberUtils.INTEGER_ZERO;
		//只要有一条审核通过，该公式前面的配置加上延长的跟进时间
		if (auditRecord != null && auditRecord.getAdviserId() == student.getAdviserId()) {
			// The extension equals maxCCFollowTime itself, since no separate extension length is
			// configured.
			delayFollowTime = maxCCFollowTime;
		}
		// Remaining days = configured max + extension − days since adviser allocation. For
		// example, with max 30, a passed extension for the current adviser, and allocation 40 days
		// ago, the result is 30 + 30 − 40 = 20. Without the extension it is 30 + 0 − 40 = −10, so
		// the result can be negative.
		return maxCCFollowTime + delayFollowTime - lastFollowDate;
	}

}
