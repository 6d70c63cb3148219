/*
 * Manages courses and their per-subtype detail rows. Paged searches load courses, then batch-load
 * their details and subjects, and assemble response DTOs. Create and edit save the course row and
 * then rebuild its details, and the class also covers status changes, deletion, single-course
 * lookup and name search. Prices are stored in fen and converted to or from yuan with
 * BizConf.ONE_YUAN_TO_FEN at each boundary. A detail's number is a lesson count for ONEvN and
 * ONEvG courses and a per-lesson price otherwise. Write methods are transactional, so a course row
 * and its details commit or roll back together.
 */
package com.ixtavan.wedo.sal.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.enums.CourseStatus;
import com.ixtavan.wedo.common.enums.CourseType;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.Course;
import com.ixtavan.wedo.dal.edu.po.CourseDetail;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.sal.dto.CourseAddReq;
import com.ixtavan.wedo.sal.dto.CourseDetailDto;
import com.ixtavan.wedo.sal.dto.CourseListResp;
import com.ixtavan.wedo.sal.dto.IdAndNumDto;
import com.ixtavan.wedo.sal.dto.SearchCourseResp;
import com.ixtavan.wedo.sal.dto.clazz.CourseDetailResp;
import com.ixtavan.wedo.sal.service.CourseService;
import com.beust.jcommander.internal.Lists;
import com.beust.jcommander.internal.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CourseServiceImpl implements CourseService{

	@Autowired
	private CourseDao courseDao;
	@Autowired
	private CourseDetailDao courseDetailDao;
	@Autowired
	private SubjectDao subjectDao;
	
	/**
	 * Runs three queries however large the page is: one for the courses, one batch for the details
	 * of every course id, and one batch for every subject id. A course with no details keeps its
	 * content unset, and an unmatched subject leaves the subject fields as convertToDto set them.
	 */
	@Override
	public List<CourseListResp> searchCourseByParams(String query, Long subjectId, Integer courseLevel, Integer courseType,
			Integer status, PageDto pageDto){
		//先查出课程主体
		List<Course> courses = courseDao.queryCourseByParams(query, subjectId, courseLevel, courseType, status, pageDto);
		List<CourseListResp> result = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(courses)){
			// The ids are gathered into Sets, so a subject shared by several courses is fetched
			// only once.
			Set<Long> courseIds = BaseUtils.getPropertiesList(courses, "id");
			Set<Long> subjectIds = BaseUtils.getPropertiesList(courses, "subjectId");
			//再查课程详情
			Map<Long, List<CourseDetail>> cache = courseDetailDao.getCourseDetailByCourseId(courseIds);
			//再查科目
			Map<Long, Subject> subjectCache = getAndCacheSubject(subjectIds);
			for(Course course : courses){
				CourseListResp item = CourseListResp.convertToDto(course);
				if(cache.containsKey(course.getId())){
					List<CourseDetail> details = cache.get(course.getId());
					String content = getContent(details, course.getCourseType());
					item.setContent(content);
				}
				if(subjectCache.containsKey(course.getSubjectId())){
					Subject subject = subjectCache.get(course.getSubjectId());
					item.setSubjectId(subject.getId());
					item.setSubjectName(subject.getName());
				}
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Loads only the id and name columns and keys them by id. When nothing is found, the empty map
	 * makes the callers' containsKey checks miss.
	 */
	Map<Long, Subject> getAndCacheSubject(Collection<Long> subjectIds) {
		Map<Long, Subject> cache = Maps.newHashMap();
		List<Subject> subjects = subjectDao.getByIds(subjectIds, "id", "name");
		if(CollectionUtils.isNotEmpty(subjects)){
			cache = BaseUtils.listToMap(subjects, "id");
		}
		return cache;
	}

	/**
	 * Joins the details with "、". For a group course with details A (amount 10) and B (amount 5),
	 * the result is "A*10、B*5". For other types, a price of 15000 fen becomes "A ￥150.0/节".
	 */
	String getContent(List<CourseDetail> details, int courseType) {
		StringBuffer sb = new StringBuffer();
		for(CourseDetail detail : details){
			String subTypeName = detail.getSubTypeName(); //课程子类型名称
			int amount = detail.getAmount();
			Long price = detail.getPrice();
			if(courseType == CourseType.ONEvN.getType() || courseType == CourseType.ONEvG.getType()){
				// The separator is added only once the buffer holds text, so the first entry has
				// no leading "、".
				if(StringUtils.isNotBlank(sb)){
					sb.append("、").append(subTypeName).append("*").append(amount);
				}else{
					sb.append(subTypeName).append("*").append(amount);
				}
			}else {
				Double newPrice = BaseUtils.divided(Long.parseLong(price+""), BizConf.ONE_YUAN_TO_FEN, 2); //数据库数据是以分为单位的，此处需要装换成元
				if(StringUtils.isNotBlank(sb)){
					sb.append("、").append(subTypeName).append(" ￥").append(newPrice).append("/节");
				}else {
					sb.append(subTypeName).append(" ￥").append(newPrice).append("/节");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 课程内容必须同时保存基本属性和详情
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void saveOrUpdate(CourseAddReq params) {
		// A positive id edits an existing course. A null, zero or negative id adds a new course
		// with the current login user as creator. Any exception rolls the whole save back,
		// including a detail insert that fails after the course row is written.
		Long courseId = params.getId();
		if(courseId != null && courseId > 0){
			edit(params);
		}else {
			BaseLoginUser creator = LoginUtil.getCurrentUser();
			add(params, creator);
		}
	}
	
	/**
	 * Throws if any course already has this name. add calls it every time, but edit calls it only
	 * when the name changed, so a course keeping its own name does not collide with itself.
	 */
	void dobefore(String courseName){
		int count = courseDao.getCourseCountByName(courseName);
		if(count > 0){
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已经存在名称为【" + courseName + "】的课程，不能重复添加");
		}
	}

	private void edit(CourseAddReq params) {
		Long courseId = params.getId();
		Course course = courseDao.getById(courseId, new String[0]);
		if(course != null){
			if(!course.getName().equals(params.getName())){//修改了的名称进行一次查询看看是否重复
				dobefore(params.getName());
			}
			//逻辑，如果去参照课程，则value Id必须一致，如果旧的课程详情里面有，新的里面没有，则认为被删除
			//如果参数里面有，数据库里面没有，则新加
			//因此，逻辑为：再更新课程主体数据之后，重新插入课程详情前，先删除掉该课程下面所有课程详情
			params.copy(course);
			course.setUpdateTime(new Date());
			courseDao.update(course, new String[]{"name", "subjectId" ,"courseLevel" , "courseType", 
					"tagName" , "status", "price", "updateTime"});
			//先删除，再插入
			delCourseDetail(courseId);
			// Details are rebuilt from the request, so a subtype missing from the request
			// disappears and a new one is inserted.
			addCourseDetail(params.getIndividual(), courseId, params.getCourseType(), params.getSubjectId());
		}else {
			// An id that matches no course is rejected rather than treated as an add.
			throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED);
		}
	}

	/**
	 * Removes every detail row whose courseId matches, using a condition map.
	 */
	void delCourseDetail(Long courseId) {
		Map<String, Object> params = Maps.newHashMap();
		params.put("courseId", courseId);
		courseDetailDao.delByCondition(params);
	}

	/**
	 * The number string is parsed according to the course type. Group types expect an integer
	 * count, so "2.5" fails parsing and rolls the transaction back. Other types take yuan and
	 * store fen, so "12.5" becomes 1250. An empty or null collection saves nothing, and all rows
	 * are saved in one batch call.
	 */
	void addCourseDetail(Collection<IdAndNumDto> individual, Long courseId, int courseType, Long subjectId) {
		List<CourseDetail> details = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(individual)){
			CourseDetail detail = null;
			for(IdAndNumDto dto : individual){
				detail = new CourseDetail();
				if(courseType == CourseType.ONEvN.getType() || courseType == CourseType.ONEvG.getType()){
					//此处应该就是课程数
					detail.setAmount(Integer.parseInt(dto.getNumber()));
				}else {
					//一对一情况下，是价格，只能是数字
					detail.setPrice(Long.parseLong(BaseUtils.multiply(Double.parseDouble(dto.getNumber()), BizConf.ONE_YUAN_TO_FEN)+"")); //此时需要乘以100
				}
				detail.setCourseId(courseId);
				detail.setCourseType(courseType);
				detail.setSubjectId(subjectId);
				detail.setSubTypeId(dto.getId());
				detail.setSubTypeName(dto.getName());
				details.add(detail);
			}
		}
		if(CollectionUtils.isNotEmpty(details)){
			courseDetailDao.saveAll(details, new String[0]);
		}
	}

	/**
	 * The details take their course id from the course object after save, so the course row must
	 * be saved first.
	 */
	private void add(CourseAddReq params, BaseLoginUser creator) {
		dobefore(params.getName());
		Date now = new Date();
		Course course = new Course();
		params.copy(course);
		
		course.setCreateTime(now);
		course.setCreatorId(creator.getUserId());
		course.setCreatorName(creator.getUserName());
		course.setUpdateTime(now);
		courseDao.save(course, new String[0]);
		//所有更新、新增课程详情的前提是，它所对应的课程主体数据都必须存在。
		addCourseDetail(params.getIndividual(), course.getId(), course.getCourseType(), course.getSubjectId());
	}


	/**
	 * Writes whatever status is passed, not only a disabled one. An id with no course is ignored
	 * without an error.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void disableCourse(Long id, Integer status) {
		Course course = courseDao.getById(id, new String[0]);
		if(course != null){
			course.setStatus(status);
			course.setUpdateTime(new Date());
			courseDao.update(course, new String[]{"status", "updateTime"});
		}
	}

	/**
	 * The course row and all its details are deleted in one transaction.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delCourse(Long id) {
		courseDao.delById(id);
		delCourseDetail(id);
	}
	
	@Override
	public CourseDetailResp getCourseDetail(Long id){
		Course course = courseDao.getById(id, new String[0]);
		if(course != null){
			CourseDetailResp result = CourseDetailResp.convertPoToDto(course);
			Collection<IdAndNumDto> individual =  courseDetail(id);
			// A missing subject gives an empty subject name instead of an error.
			Subject subject = subjectDao.getById(course.getSubjectId(), new String[0]);
			if(subject != null){
				result.setSubjectName(subject.getName());
			}else {
				result.setSubjectName("");
			}
			result.setIndividual(individual);
			return result;
		}else {
			throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "课程不存在或已被删除");
		}
	}

	/**
	 * Reverses the stored form for editing. ONEvOne details turn their fen price into a yuan
	 * string, for example 1250 becomes "12.5", and every other type returns its amount as a
	 * string.
	 */
	private Collection<IdAndNumDto> courseDetail(Long courseId) {
		List<CourseDetail> details = courseDetailDao.queryCourseDetailByCourseId(courseId);
		Collection<IdAndNumDto> individual = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(details)){
			individual = org.apache.commons.collections4.CollectionUtils.collect(details, new Transformer<CourseDetail, IdAndNumDto>() {

				@Override
				public IdAndNumDto transform(CourseDetail input) {
					IdAndNumDto output = new IdAndNumDto();
					output.setId(input.getSubTypeId());
					output.setName(input.getSubTypeName());
					if(input.getCourseType() == CourseType.ONEvOne.getType()){
						output.setNumber(BaseUtils.divided(input.getPrice(), BizConf.ONE_YUAN_TO_FEN, 2)+"");
					}else {
						output.setNumber(input.getAmount()+"");
					}
					return output;
				}
			});
		}
		return individual;
	}

	/**
	 * Each match is reduced to an id and name pair. The course type to leave out is passed
	 * straight to the DAO.
	 */
	@Override
	public Collection<IdAndNameDto> fuzzyQuery(String query, Integer excludeCourseType, PageDto pageDto) {
		List<Course> courses = courseDao.fuzzyQuery(query, excludeCourseType, pageDto);
		Collection<IdAndNameDto> result = Lists.newArrayList();
		if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(courses)){
			result = org.apache.commons.collections4.CollectionUtils.collect(courses, new Transformer<Course, IdAndNameDto>() {

				@Override
				public IdAndNameDto transform(Course input) {
					return new IdAndNameDto(input.getId(), input.getName());
				}
			});
		}
		return result;
	}
	
	@Override
	public List<SearchCourseResp> searchCourseByParams(String query, Integer courseType, PageDto pageDto){
		// Only courses in the INABLE status are searched, with no subject or level filter.
		List<Course> courses = courseDao.queryCourseByParams(query, null, null, courseType, CourseStatus.INABLE.getStauts(), pageDto);
		List<SearchCourseResp> result = Lists.newArrayList();
		if(CollectionUtils.isNotEmpty(courses)){
			Set<Long> courseIds = BaseUtils.getPropertiesList(courses, "id");
			Set<Long> subjectIds = BaseUtils.getPropertiesList(courses, "subjectId");
			Map<Long, List<CourseDetail>> cache = courseDetailDao.getCourseDetailByCourseId(courseIds);
			//再查科目
			Map<Long, Subject> subjectCache = getAndCacheSubject(subjectIds);
			for(Course course : courses){
				SearchCourseResp item = SearchCourseResp.convertToDto(course);
				if(cache.containsKey(course.getId())){
					List<CourseDetail> details = cache.get(course.getId());
					List<CourseDetailDto> dtos = Lists.newArrayList();
					for(CourseDetail detail : details){
						CourseDetailDto dto = new CourseDetailDto();
						// Details are returned as structured DTOs rather than a text summary. The
						// price is converted separately because the stored value is in fen.
						BeanUtils.copyProperties(detail, dto, "price");
						// A price of zero or below becomes 0.0, which covers group-course details
						// that carry only an amount.
						if(detail.getPrice() > 0){
							dto.setPrice(BaseUtils.divided(detail.getPrice(), BizConf.ONE_YUAN_TO_FEN, 2));
						}else{
							dto.setPrice(NumberUtils.DOUBLE_ZERO);
						}
						dtos.add(dto);
					}
					item.setDetails(dtos);
				} else {
					// A course without details gets an empty list rather than null.
					item.setDetails(Lists.newArrayList());
				}
				if(subjectCache.containsKey(course.getSubjectId())){
					Subject subject = subjectCache.get(course.getSubjectId());
					item.setSubjectId(subject.getId());
					item.setSubjectName(subject.getName());
				}
				result.add(item);
			}
		}
		return result;
	}
}
