/*
 * Manages course subtypes, each tied to one subject by subjectId, with names unique within a
 * subject. It creates subtypes, lists them, runs a paged search joined to subject data, updates
 * them, deletes them and returns a single subtype's details. Two create paths exist. The public
 * add(long, String) first requires the subject to exist. The package-private add(String, Long),
 * reached through saveOrUpdate, only checks the name. edit and add run inside the transaction that
 * saveOrUpdate opens, because they are called directly on this instance. Deletion is refused while
 * any course detail still refers to the subtype.
 */
package com.ixtavan.wedo.sal.service.impl;

import com.ixtavan.component.permission.util.BaseUtils;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.model.SubjectAndSubTypeDto;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassCourseDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseDetailDao;
import com.ixtavan.wedo.dal.edu.dao.course.CourseSubTypeDao;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.CourseDetail;
import com.ixtavan.wedo.dal.edu.po.CourseSubType;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.sal.dto.CourseSubTypeListDto;
import com.ixtavan.wedo.sal.dto.SubTypeDetailResp;
import com.ixtavan.wedo.sal.service.CourseSubTypeService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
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
public class CourseSubTypeServiceImpl implements CourseSubTypeService{

    @Autowired
    private SubjectDao subjectDao;

    @Autowired
    private CourseSubTypeDao courseSubTypeDao;

    @Autowired
    private CourseDetailDao courseDetailDao;

    @Autowired
    private ClassCourseDao classCourseDao;

    /**
     * Requires an existing subject, otherwise NOT_EXISTS_OR_DELETED is thrown at the end. The
     * duplicate-name check is scoped to subjectId, so the same name may exist under a different
     * subject.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(long subjectId, String name) {
        Subject subject = subjectDao.getById(subjectId);
        if(subject!=null){
            CourseSubType courseSubType = courseSubTypeDao.getSubTypeByName(subjectId,name);
            if(courseSubType!=null){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课程分类下已经存在【" + name + "】单项");
            }

            courseSubType = new CourseSubType();
            // Two separate new Date() calls, so createTime and updateTime can differ by a few
            // milliseconds. add(String, Long) uses a single shared instant instead.
            courseSubType.setCreateTime(new Date());
            courseSubType.setName(name);
            courseSubType.setSubjectId(subjectId);
            courseSubType.setUpdateTime(new Date());
            courseSubTypeDao.save(courseSubType);
            return;
        }

        throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED);
    }

    @Override
    public List<IdAndNameDto> getSubTypeList(Long subjectId) {
        // Passes null for the page argument, the same way getSubjects does.
        List<CourseSubType> subTypeList = courseSubTypeDao.getSubTypeBySubjectId(subjectId,null);
        List<IdAndNameDto> data = Lists.newArrayList();
        IdAndNameDto item = null;
        // A null or empty DAO result yields an empty list, never null.
        if(CollectionUtils.isNotEmpty(subTypeList)){
            for(CourseSubType rs:subTypeList){
                item = new IdAndNameDto();
                item.setId(rs.getId());
                item.setName(rs.getName());
                data.add(item);
            }
        }
        return data;
    }

    @Override
    public List<CourseSubTypeListDto> searchSubType(Long subjectId, PageDto pageDto) {
        List<CourseSubTypeListDto> result = Lists.newArrayList();
        Set<Long> subjectIds = Sets.newHashSet();
        // Only a positive id narrows the query. For example, null or 0 leaves the set empty when
        // it is handed to querySubTypeBySubjectIds.
        if(subjectId!=null && subjectId>0){
            subjectIds.add(subjectId);
        }

        List<CourseSubType> subTypes = courseSubTypeDao.querySubTypeBySubjectIds(subjectIds,pageDto);
        if(CollectionUtils.isNotEmpty(subTypes)){
            // The variable is reused. It now holds the distinct subjectId values of the returned
            // page rows, so the subjects are fetched in one batch.
            subjectIds = BaseUtils.getPropertiesList(subTypes,"subjectId");
            List<Subject> subjects = Lists.newArrayList();
            if(CollectionUtils.isNotEmpty(subjectIds)){
                subjects = subjectDao.getByIds(subjectIds);
            }
            // Maps subject id to Subject. Subtypes whose subject is not found are skipped at the
            // containsKey check, so the result can be shorter than the page.
            Map<Long,Subject> cache = BaseUtils.listToMap(subjects,"id");
            CourseSubTypeListDto item = null;

            for(CourseSubType subType:subTypes){
                item = new CourseSubTypeListDto();
                if(cache.containsKey(subType.getSubjectId())){
                    Subject subject = cache.get(subType.getSubjectId());
                    item.setCode(subject.getCode());
                    // Converts createTime to epoch milliseconds.
                    item.setCreateTime(subType.getCreateTime().getTime());
                    item.setId(subType.getId());
                    item.setName(subType.getName());
                    item.setSubjectId(subject.getId());
                    item.setSubjectName(subject.getName());
                    result.add(item);
                }
            }
        }

        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdate(Long id, String name, Long subjectId) {
        // A null or non-positive id means create. For example, id 0 goes to add and id 7 goes to
        // edit.
        if (id != null && id > 0) {
            edit(id, name, subjectId);
        } else {
            add(name, subjectId);
        }
    }

    /**
     * Throws if the subtype is gone. The duplicate check runs against the target subjectId. A
     * match with the same id passes, so re-saving an unchanged name works, and moving to another
     * subject checks the name there.
     */
    void edit(Long id, String name, Long subjectId) {
        CourseSubType subType = courseSubTypeDao.getById(id);
        if (subType != null) {
            //查看是否有相同名称
            CourseSubType newSubType = courseSubTypeDao.getSubTypeByName(subjectId, name);
            if (newSubType != null && !subType.getId().equals(newSubType.getId())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课程分类下已经存在【" + name + "】单项");
            } else {
                subType.setName(name);
                subType.setSubjectId(subjectId);
                subType.setUpdateTime(new Date());
                // Only these three columns are written, so createTime keeps its original value.
                courseSubTypeDao.update(subType, "name", "subjectId", "updateTime");
            }
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课程分类不存在或已经被删除");
        }
    }

    /**
     * Uses the same per-subject duplicate rule as edit. One shared now makes createTime equal to
     * updateTime.
     */
    void add(String name, Long subjectId) {
        CourseSubType newSubType = courseSubTypeDao.getSubTypeByName(subjectId, name);
        if (newSubType != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "课程分类下已经存在【" + name + "】单项");
        } else {
            Date now = new Date();
            newSubType = new CourseSubType();
            newSubType.setCreateTime(now);
            newSubType.setName(name);
            newSubType.setSubjectId(subjectId);
            newSubType.setUpdateTime(now);
            courseSubTypeDao.save(newSubType);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delSubType(Long id) {
        // An unknown id returns without error. If delBefore throws, the delete is never reached
        // and the transaction rolls back.
        CourseSubType subType = courseSubTypeDao.getById(id);
        if(subType!=null){
            delBefore(id);
            courseSubTypeDao.delById(id);
        }
    }

    void delBefore(Long id){
        //删除前检查
        List<CourseDetail> courses = courseDetailDao.getCourseBySubTypeId(id);
        if(CollectionUtils.isNotEmpty(courses)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"单项已关联课程，不能被删除");
        }
    }


    @Override
    public List<SubjectAndSubTypeDto> getSubjects(String query) {
        // Issues one subtype query per matched subject, with null for the page, so the cost grows
        // with the number of subjects matched.
        List<Subject> subjects = subjectDao.querySubjectByNameOrCode(query,null);
        List<SubjectAndSubTypeDto> result = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(subjects)){
            SubjectAndSubTypeDto item = null;
            for(Subject subject:subjects){
                item = new SubjectAndSubTypeDto();
                item.setId(subject.getId());
                item.setName(subject.getName());
                List<CourseSubType> subTypes = courseSubTypeDao.getSubTypeBySubjectId(subject.getId(),null);
                // Each subtype is mapped to an id and name pair, and the resulting collection is
                // attached to the subject entry.
                Collection<IdAndNameDto> subList = org.apache.commons.collections4.CollectionUtils.collect(subTypes, new Transformer<CourseSubType, IdAndNameDto>() {
                    @Override
                    public IdAndNameDto transform(CourseSubType input) {
                        IdAndNameDto output = new IdAndNameDto();
                        output.setId(input.getId());
                        output.setName(input.getName());
                        return output;
                    }
                });
                item.setSubTypes(subList);
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public SubTypeDetailResp getSubTypeDetail(Long id) {
        // A missing subtype throws. A missing subject still returns the subtype, with subjectName
        // and code left unset.
        CourseSubType subType = courseSubTypeDao.getById(id);
        if(subType!=null){
            SubTypeDetailResp result = new SubTypeDetailResp();
            result.setId(subType.getId());
            result.setName(subType.getName());
            result.setSubjectId(subType.getSubjectId());
            Subject subject = subjectDao.getById(subType.getSubjectId());
            if(subject!=null){
                result.setSubjectName(subject.getName());
                result.setCode(subject.getCode());
            }
            return result;
        }
        throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "单项不存在或已被删除");
    }
}
