package com.ixtavan.wedo.dal.edu.dao.course;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.tianxiao.sqlbuilder.support.CommonDao;
import com.ixtavan.wedo.dal.edu.po.Subject;

import java.util.Collection;
import java.util.List;

/**
 * getSubjectIds is overloaded with different return types. A call with only schoolIds binds to the
 * List<Long> form, because Java prefers non-varargs overloads. Reaching the List<Subject> form
 * needs at least one exceptCode or an explicit array.
 */
public interface SubjectDao extends CommonDao<Subject> {
	/**
	 * 通过课程名称查找课程
	 * 
	 * @param name
	 * @param schoolIds
	 * @return
	 */
	public Subject getSubjectByName(String name, Collection<Long> schoolIds);

	/**
	 * 查找所有课程
	 * 
	 * @return
	 */
	public List<Subject> getAllSubjects();

	/**
	 * 根据校区获取课程
	 * @param schoolIds
	 * @return
	 */
	public List<Long> getSubjectIds(Collection<Long> schoolIds);
	
	/**
	 * 根据校区获取课程，排除指定编码
	 * @param schoolIds
	 * @param exceptCode
	 * @return
	 */
	List<Subject> getSubjectIds(Collection<Long> schoolIds, String... exceptCode);
	
	/**
	 * 获取课程根据id
	 * 
	 * @param id
	 * @return
	 */
	public Subject getSujectById(long id);
	
	/**
	 * 课程名模糊查询
	 * @param keyWord
	 * @param page
	 * @return
	 */
	public List<Subject> querySubjectByNameOrCode(String keyWord, PageDto page);
	
	public List<Subject> getSubjectByCode(String code, Collection<Long> schoolIds);
}
