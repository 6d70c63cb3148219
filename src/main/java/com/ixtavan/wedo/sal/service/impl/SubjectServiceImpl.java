/*
 * Manages subjects (course categories), whose names and codes must each be unique. It also answers
 * searches and lookups that combine subjects with their subtypes. Creation and editing check both
 * name and code, and editing excludes the subject's own id from those checks. Deletion is refused
 * while subtypes belong to the subject. Subtype edits are refused while course details reference
 * the subtype. search chooses one of three query paths from the ids it receives, then turns
 * subtype rows into response rows through extractAndWrap and wrapSearchResult. Only addSubject is
 * transactional.
 */
package com.ixtavan.wedo.sal.service.impl;

import com.ixtavan.component.permission.util.BaseUtils;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.IdAndNameRemarkDto;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.dto.SubjectListDto;
import com.ixtavan.wedo.sal.dto.SubjectSearchResp;
import com.ixtavan.wedo.sal.service.SubjectService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SubjectServiceImpl implements SubjectService {

    @Autowired
    private SubjectDao subjectDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private CourseSubTypeDao courseSubTypeDao;

    @Autowired
    private CourseDetailDao courseDetailDao;

    /**
     * Checks the name first, then the code, and either failure throws. The subject is saved only
     * when userId resolves to a user. Otherwise the method returns with nothing written and no
     * error, and the user is not stored on the subject.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addSubject(long userId, String subjectName, String code) {
        // 校验课程大类是否存在
        Subject subject = subjectDao.getSubjectByName(subjectName, null);
        if (subject != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "【" + subjectName + "】对应的分类已存在");
        }

        //校验编码
        List<Subject> subjects = subjectDao.getSubjectByCode(code, null);
        if (CollectionUtils.isNotEmpty(subjects)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "分类编码【" + code + "】对应的分类已存在");
        }


        User user = userDao.getById(userId);
        if (user != null) {
            subject = new Subject();
            subject.setCreateTime(new Date());
            subject.setName(subjectName);
            subject.setUpdateTime(new Date());
            subject.setCode(code);
            subjectDao.save(subject);
        }
    }

    @Override
    public List<SubjectSearchResp> search(Long subjectId, Long courseSubTypeId, PageDto pageDto) {
        List<CourseSubType> result = Lists.newArrayList();
        //如果都为空
        if (subjectId == null && courseSubTypeId == null) {
            result = courseSubTypeDao.getSubType(pageDto);
            return extractAndWrap(result);
        } else if (subjectId != null && courseSubTypeId == null) {
            //subjectId不为空
            Subject subject = subjectDao.getById(subjectId);
            if (subject != null) {
                result = courseSubTypeDao.getSubTypeBySubjectId(subjectId, pageDto);
                return extractAndWrap(result);
            }
        } else {
            //单项不为空,校验分类及其单项都存在
            Subject subject = subjectDao.getById(subjectId);
            if (subject != null) {
                CourseSubType subType = courseSubTypeDao.getById(courseSubTypeId);
                // longValue() makes this a numeric comparison. For example, a subtype with
                // subjectId 5 matches subjectId 5 but not 6, which returns an empty list.
                if (subType != null && subType.getSubjectId() == subjectId.longValue()) {
                    return extractAndWrap(subject, subType);
                }
            }
        }
        return Collections.emptyList();
    }


    /**
     * Looks up each row's subject by id. Rows whose subject is missing are dropped, and a null or
     * empty input gives an empty list.
     */
    List<SubjectSearchResp> extractAndWrap(List<CourseSubType> result) {
        List<SubjectSearchResp> data = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(result)) {
            Map<Long, Subject> cache = Maps.newHashMap();
            for (CourseSubType item : result) {
                long subjectId = item.getSubjectId();
                Subject subject = null;
                if (cache.containsKey(subjectId)) {
                    subject = cache.get(subjectId);
                } else {
                    subject = subjectDao.getById(item.getSubjectId());
                }
                if (subject != null) {
                    SubjectSearchResp resp = wrapSearchResult(subject, item);
                    data.add(resp);
                }
            }
        }
        return data;
    }

    /**
     * Wraps every given subtype with the same subject, which the caller has already checked. A
     * null or empty varargs array gives an empty list.
     */
    List<SubjectSearchResp> extractAndWrap(Subject subject, CourseSubType... result) {
        List<SubjectSearchResp> data = Lists.newArrayList();
        if (result != null && result.length > 0) {
            for (CourseSubType item : result) {
                SubjectSearchResp resp = wrapSearchResult(subject, item);
                data.add(resp);
            }
        }
        return data;
    }

    /**
     * Takes the name and id from the subject, createTime in epoch milliseconds from the subtype,
     * and nests the subtype's id and name under details.
     */
    SubjectSearchResp wrapSearchResult(Subject subject, CourseSubType item) {
        SubjectSearchResp resp = new SubjectSearchResp();
        resp.setCreateTime(item.getCreateTime().getTime());
        resp.setName(subject.getName());
        resp.setSubjectId(subject.getId());
        IdAndNameDto detail = new IdAndNameDto();
        detail.setId(item.getId());
        detail.setName(item.getName());
        resp.setDetails(detail);
        return resp;
    }

    @Override
    public void delSubject(long subjectId) {
        Subject subject = subjectDao.getById(subjectId);
        if (subject != null) {
            //校验是否已关联单项
            int count = courseSubTypeDao.getSubTypeCountBySubjectId(subjectId);
            if (count > 0) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已关联单项的课程分类不能删除");
            }
            subjectDao.delById(subjectId);
        }
    }

    @Override
    public void editSubType(Long id, String name, Long subjectId) {
        //检查是否存在分类
        Subject subject = subjectDao.getById(subjectId);
        if (subject != null) {
            editBefore(id);
            CourseSubType subType = courseSubTypeDao.getById(id);
            if (subType == null) {
                throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "单项不存在或已被删除");
            }
            boolean sameName = subType.getName().equals(name);
            boolean sameCategory = subjectId.equals(subType.getSubjectId());

            if (!(sameName && sameCategory)) {
                subType.setUpdateTime(new Date());
                subType.setName(name);
                subType.setSubjectId(subjectId);
                courseSubTypeDao.update(subType, "updateTime", "name", "subjectId");
            }
        }
    }

    @Override
    public void editSubject(Long id, String subjectName, String code) {
        Subject subject = subjectDao.getById(id);
        if (subject != null) {
            boolean sameName = subjectName.equals(subject.getName());
            boolean sameCode = code.equals(subject.getCode());
            if (!(sameName && sameCode)) {
                //不能存在相同的名称和相同的code
                //检查名称和code
                editSubjectBefore(subjectName, code,Sets.newHashSet(id));
                subject.setName(subjectName);
                subject.setCode(code);
                subject.setUpdateTime(new Date());
                subjectDao.update(subject, "name", "updateTime", "code");
            }
        }
    }

    /**
     * The name is checked before the code, so when both collide only the name error is reported.
     */
    void editSubjectBefore(String subjectName, String code,Collection<Long> excludeIds) {
        Subject subject = subjectDao.getSubjectByName(subjectName, excludeIds);
        if (subject != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "分类名称【" + subjectName + "】已经存在");
        }

        List<Subject> subjects = subjectDao.getSubjectByCode(code, excludeIds);
        if (CollectionUtils.isNotEmpty(subjects)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "分类编号【" + code + "】已经存在");
        }
    }

    void editBefore(long subTypeId) {
        // Counts the course details that use this subtype. Any count above 0 blocks the edit.
        int count = courseDetailDao.getCourseCountBySubTypeId(subTypeId);
        if (count > 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已关联班级的课程分类不能修改");
        }
    }

    @Override
    public List<IdAndNameDto> getAllSubjects() {
        // Returns the same id and name mapping as getIdAndNames. Both return an empty mutable list
        // when no subjects exist.
        List<Subject> subjects = subjectDao.getAllSubjects();
        List<IdAndNameDto> data = Lists.newArrayList();
        IdAndNameDto item = null;
        if (CollectionUtils.isNotEmpty(subjects)) {
            for (Subject subject : subjects) {
                item = new IdAndNameDto();
                item.setId(subject.getId());
                item.setName(subject.getName());
                data.add(item);
            }
        }
        return data;
    }

    @Override
    public List<IdAndNameDto> getIdAndNames() {
        List<Subject> subjects = subjectDao.getAllSubjects();
        if (CollectionUtils.isNotEmpty(subjects)) {
            List<IdAndNameDto> dtos = Lists.newArrayList();
            for (Subject subject : subjects) {
                IdAndNameDto dto = new IdAndNameDto();
                dto.setId(subject.getId());
                dto.setName(subject.getName());
                dtos.add(dto);
            }
            return dtos;
        }
        return Lists.newArrayList();
    }

    @Override
    public List<SubjectListDto> querySubject(String name, PageDto pageDto) {
        // Makes one batched count query for the page's subject ids. Subjects absent from the
        // returned map get a count of 0, not null.
        List<Subject> subjects = subjectDao.querySubjectByNameOrCode(name, pageDto);
        List<SubjectListDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(subjects)) {
            Set<Long> subjectIds = BaseUtils.getPropertiesList(subjects, "id");
            Map<Long, Integer> cache = courseSubTypeDao.getSubTypeCountBySubjectIds(subjectIds);
            for (Subject subject : subjects) {
                SubjectListDto item = SubjectListDto.convertToDto(subject);
                if (cache.containsKey(subject.getId())) {
                    item.setSubTypeCount(cache.get(subject.getId()));
                } else {
                    item.setSubTypeCount(0);
                }
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public Collection<IdAndNameDto> fuzzyQuery(String query, PageDto pageDto) {
        // The matched subjects are mapped to a new id and name collection. No match returns the
        // initial empty list.
        List<Subject> subjects = subjectDao.querySubjectByNameOrCode(query, pageDto);
        Collection<IdAndNameDto> result = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(subjects)) {
            result = org.apache.commons.collections4.CollectionUtils.collect(subjects, new Transformer<Subject, IdAndNameDto>() {
                @Override
                public IdAndNameDto transform(Subject input) {
                    return new IdAndNameDto(input.getId(), input.getName());
                }
            });
        }
        return result;
    }

    @Override
    public IdAndNameRemarkDto getSubjectDetail(Long id) {
        // The subject code is returned in the remark field. A missing subject throws
        // NOT_EXISTS_OR_DELETED.
        Subject subject = subjectDao.getById(id);
        if(subject!=null){
            IdAndNameRemarkDto result = new IdAndNameRemarkDto();
            result.setId(subject.getId());
            result.setName(subject.getName());
            result.setRemark(subject.getCode());
            return result;
        }
        throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "分类不存在或已被删除");
    }
}
