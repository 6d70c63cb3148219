/*
 * Reads class_school link rows. getClassCountBySchoolId counts distinct class ids for a school, so
 * a class linked to the same school twice counts once. getClassesSchools loads the links of many
 * classes and groups them into a map of class id to a list of (schoolId, schoolName) pairs.
 */
package com.ixtavan.wedo.dal.edu.dao.impl.clazz;

import com.ixtavan.tianxiao.sqlbuilder.SingleSqlBuilder;
import com.ixtavan.tianxiao.sqlbuilder.support.JdbcTemplateDaoSupport;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.edu.dao.clazz.ClassSchoolDao;
import com.ixtavan.wedo.dal.edu.po.ClassSchool;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Repository;

@Repository
public class ClassSchoolDaoImpl extends JdbcTemplateDaoSupport<ClassSchool> implements ClassSchoolDao {

    @Override
    public int getClassCountBySchoolId(Long schoolId) {
        SingleSqlBuilder<ClassSchool> builder = createSqlBuilder();
        builder.eq("schoolId", schoolId);
        builder.distinctCount("classId");
        Integer count = queryForObject(builder, Integer.class);
        return null == count ? 0 : count;
    }

    @Override
    public Map<Long, Collection<IdAndNameDto>> getClassesSchools(Collection<Long> classIds) {
        SingleSqlBuilder<ClassSchool> builder = createSqlBuilder();
        // Classes with no link rows are absent from the result map, and duplicate link rows
        // produce duplicate entries in a class's list.
        builder.in("classId", classIds);
        List<ClassSchool> classSchools = queryList(builder);
        Map<Long, Collection<IdAndNameDto>> result = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(classSchools)){
            for (ClassSchool classSchool : classSchools) {
                Long classId = classSchool.getClassId();
                IdAndNameDto dto = new IdAndNameDto(classSchool.getSchoolId(),classSchool.getSchoolName());
                // The first link of a class creates its list; later links append to that same
                // list.
                if(result.containsKey(classId)){
                    result.get(classId).add(dto);
                }else{
                    result.put(classId,Lists.newArrayList(dto));
                }
            }
        }
        return result;
    }

}
