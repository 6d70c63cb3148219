/*
 * Turns fuzzy name matches from the clue and student DAOs into lightweight id-and-name pairs. Each
 * of the three lookups makes one DAO query. When that query yields nothing, the lookup returns a
 * new empty list. Otherwise it copies only the id and name of every Student into a new dto,
 * keeping the DAO's order. Clue lookups go through clueDao and the student-wide lookup through
 * studentDao; the two DAOs are the only state.
 */
package com.ixtavan.wedo.sal.student.service.impl;

import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.dal.student.dao.ClueDao;
import com.ixtavan.wedo.dal.student.dao.StudentDao;
import com.ixtavan.wedo.dal.student.po.Student;
import com.ixtavan.wedo.sal.student.service.CommonService;
import com.beust.jcommander.internal.Lists;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonServiceImpl implements CommonService {
    @Autowired
    private ClueDao clueDao;
    @Autowired
    private StudentDao studentDao;

    @Override
    public List<IdAndNameDto> getClueIDandName(int clueStatus, int clueType, Integer oceanClueType, String name) {
        // All four filters pass straight to the DAO; oceanClueType is boxed, so a null can reach
        // the query.
        List<Student> students = clueDao.getfuzzyByName(clueStatus, clueType, oceanClueType, name);
        // CollectionUtils.isEmpty is true for null as well as for an empty list, so callers always
        // get a list, never null.
        if (CollectionUtils.isEmpty(students)) {
            return Lists.newArrayList();
        }
        List<IdAndNameDto> dtos = Lists.newArrayList();
        // One dto per Student, holding only id and name; a list of three students yields three
        // dtos in the same order.
        for (Student student : students) {
            IdAndNameDto dto = new IdAndNameDto();
            dto.setId(student.getId());
            dto.setName(student.getName());
            dtos.add(dto);
        }
        return dtos;
    }

    @Override
    public List<IdAndNameDto> getClueIDandName(String name) {
        // Name-only overload: the same mapping, but without the status and type filters.
        List<Student> students = clueDao.getfuzzyByName(name);
        if (CollectionUtils.isEmpty(students)) {
            return Lists.newArrayList();
        }
        List<IdAndNameDto> dtos = Lists.newArrayList();
        for (Student student : students) {
            IdAndNameDto dto = new IdAndNameDto();
            dto.setId(student.getId());
            dto.setName(student.getName());
            dtos.add(dto);
        }
        return dtos;
    }

    @Override
    public List<IdAndNameDto> getStudentAllIDandName(String name) {
        // Uses studentDao rather than clueDao, so the matches come from its all-students query.
        List<Student> students = studentDao.getfuzzyAllByName(name);
        if (CollectionUtils.isEmpty(students)) {
            return Lists.newArrayList();
        }
        List<IdAndNameDto> dtos = Lists.newArrayList();
        for (Student student : students) {
            IdAndNameDto dto = new IdAndNameDto();
            dto.setId(student.getId());
            dto.setName(student.getName());
            dtos.add(dto);
        }
        return dtos;
    }
}
