/*
 * Turns one row of an uploaded student spreadsheet into a StudentImportReqDto and passes it to
 * StudentService. A static block parses a fixed header spec once into a shared cache that maps
 * each column title to its property name, position and required flag. validateHeader checks
 * uploaded titles against that cache. saveSingleData builds the DTO through buildOrgInfoDto, which
 * checks the row against the headers, enforces required cells, copies non-blank values by property
 * name and validates the mobile number. initialData fills a name-keyed subject map from
 * SubjectDao.
 */
package com.ixtavan.wedo.biz.student.service.impl;

import com.ixtavan.wedo.biz.student.dto.StudentImportReqDto;
import com.ixtavan.wedo.biz.student.service.StudentService;
import com.ixtavan.wedo.common.enums.ShowInfoType;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.ParamValidateUtils;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.sal.upload.service.ImportDataProcessService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * getProcessType reports ShowInfoType.STUDENT as the kind of import this bean handles.
 */
@Service
public class ImportStudentServiceImpl implements ImportDataProcessService {

    private static final Logger log = LoggerFactory.getLogger(ImportStudentServiceImpl.class);

    @Resource
    private StudentService studentService;

    @Resource
    private SubjectDao subjectDao;
    
    /**
     * Static, so every instance shares it, and only class initialization writes to it. The key is
     * the trimmed column title; the value holds "propName" (String), "index" (zero-based Integer
     * position) and "notEmpty" (Boolean).
     */
    private static final Map<String, Map<String, Object>> cache = Maps.newHashMap();

    /**
     * One shared success result, returned for every row that saves.
     */
    private static final SingleSaveErrorResult IMPORT_SUCCESS = SingleSaveErrorResult.createSuccessResult("导入成功!");

    static {
        // 表头顺序：文件（excel or csv）表头:对应属性名:是否必填
        String header =
                "机构名称:name:true,品类:categoryStr:false,年收入:annualIncomeStr:false,年利润:annualProfitStr:false,年利润水平:profitRateLevelStr:false,"
                        + "合伙人/核心管理者:coreManagersStr:false,中层员工:middleManagersStr:false,专职老师:fullTimeTeachersStr:false,兼职老师:partTimeTeachersStr:false,"
                        + "专职员工:fullTimeStaffsStr:false,兼职员工:partTimeStaffsStr:false,校区:schoolsStr:false,总教学面积:teachingAreaStr:false,"
                        + "平均班容量:averageCapacityStr:false,非考试类续班率:renewRateStr:false,平均满班率:averageFullRateStr:false,机构身份:identity:false,学员姓名:studentName:true,"
                        + "手机号:mobile:true,职务:duty:false,性别:genderStr:true,邮箱:email:false,微信号:wechat:false,文化衫尺码:tshirtSizeStr:false,"
                        + "身份证号:identityCard:false,出生日期:birthdayDate:false";

        // Each comma-separated cell must have three colon-separated parts; a cell with fewer would
        // throw ArrayIndexOutOfBoundsException here, during class initialization.
        if (StringUtils.isNotBlank(header) && header.contains(":")) {
            String[] cells = header.split(",");
            int index = 0;
            Map<String, Object> subMap = null;
            for (String cell : cells) {
                subMap = Maps.newHashMap();
                String[] column = cell.split(":");
                String name = column[0].trim();
                String propName = column[1];
                // 非空字段
                boolean notEmpty = Boolean.parseBoolean(column[2]);

                subMap.put("propName", propName);
                // Position follows spec order: "机构名称" gets 0, "品类" 1, and "出生日期", the 26th cell,
                // gets 25.
                subMap.put("index", index);
                subMap.put("notEmpty", notEmpty);

                cache.put(name, subMap);
                index++;
            }
        }
    }
    
    /**
     * Per instance, not static; initialData replaces it, and it stays empty when no subjects
     * exist.
     */
    private Map<String,Subject> subjectMap = Maps.newHashMap();
    
    @Override
    public ShowInfoType getProcessType() {
        return ShowInfoType.STUDENT;
    }

    @Override
    public boolean validateHeader(List<String> headers) {
        if (CollectionUtils.isEmpty(headers)) { // 表头为空
            return false;
        }

        // The i-th uploaded title must be the cached title with index i. A shorter list that
        // matches the leading titles passes, for example ["机构名称", "品类"]. Swapping those two fails
        // at i = 0, because "品类" has index 1. A null element throws NullPointerException at trim.
        int index = 0;
        for (String header : headers) {
            if (!cache.containsKey(header.trim())) { // 不在匹配map中
                return false;
            }

            // 匹配顺序
            Map<String, Object> item = cache.get(header.trim());
            int sequence = (int) item.get("index");
            if (index != sequence) { // 顺序不对
                return false;
            }

            index++;
        }

        return true;
    }

    @Override
    public SingleSaveErrorResult saveSingleData(Long schoolId, Long marketId, Integer autoAllocClueType, List<String> headers, Object[] lineData,
            Long creatorId) {
        // This runs outside the try block, so a null or empty row surfaces as
        // IllegalArgumentException rather than as a BusinessException.
        Preconditions.checkArgument(lineData != null && lineData.length > 0, "lineData 为空");
        // A BusinessException is rethrown unchanged so its own code and message reach the caller.
        // Any other failure becomes HANDLER_FAILED, including the IllegalArgumentException from
        // the length and header checks in buildOrgInfoDto.
        try {
            StudentImportReqDto dto = buildOrgInfoDto(lineData, headers);
            // schoolId comes from the caller, not from the row.
            dto.setSchoolId(schoolId);
            studentService.importStudentInfos(dto, creatorId);
        } catch (BusinessException ex) {
            log.warn("save clue error:{}", ex);
            throw ex;
        } catch (Exception ex) {
            log.warn("save clue error:{}", ex);
            throw new BusinessException(WedoErrorCode.HANDLER_FAILED);
        }
        return IMPORT_SUCCESS;
    }

    private StudentImportReqDto buildOrgInfoDto(Object[] lineData, List<String> headers) {
        // The row must have exactly one cell per header. The header is validated again for every
        // row.
        Preconditions.checkArgument(lineData.length == headers.size(), "数据数目和表头不匹配");
        Preconditions.checkArgument(validateHeader(headers), "表头格式错误:" + headers.toString());

        StudentImportReqDto dto = new StudentImportReqDto();

        for (int i = 0; i < lineData.length; i++) {
            String cnName = headers.get(i).trim(); // 当前字段
            // The cache lookup cannot return null here, because validateHeader has just confirmed
            // every title is cached.
            String propName = cache.get(cnName).get("propName").toString();
            boolean notEmpty = Boolean.parseBoolean(cache.get(cnName).get("notEmpty").toString());
            Object value = lineData[i];
            if (propName != null) { // 有对应属性
                // A required cell fails when it is null or a blank String. Non-String values, such
                // as a parsed date, only need to be non-null.
                if (notEmpty && (value == null || (value instanceof String && StringUtils.isBlank((String) value)))) { // 必填项
                    throw new BusinessException(WedoErrorCode.FORMAT_ERROR, "【" + cnName + "】不能为空");
                }
                if(propName.equals("subjectName")&&value != null&&"".equals(value)&&subjectMap.get(value) == null){
                    throw new BusinessException(WedoErrorCode.FORMAT_ERROR, "课程顾问不存在");
                }
                try {
                    // Blank cells are skipped, so the DTO property keeps its default. BeanUtils
                    // converts the value to the property's type, and a conversion failure becomes
                    // FORMAT_ERROR.
                    if (value != null && !(value instanceof String && StringUtils.isBlank(((String) value)))) { // 非空才设置
                        BeanUtils.setProperty(dto, propName, value);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    log.warn("set InvalidDefaultRespDto.{} = {} failed!", propName, value);
                    throw new BusinessException(WedoErrorCode.FORMAT_ERROR);
                }
            }
        }
        // enumToType runs on the fully populated DTO. Mobile is a required column, so it is set by
        // this point, and a badly formatted number is rejected with MOBILE_FORMAT_ERROR.
        StudentImportReqDto.enumToType(dto);
        if(!ParamValidateUtils.validateMobile(dto.getMobile()))
        	throw new BusinessException(WedoErrorCode.MOBILE_FORMAT_ERROR);
        return dto;
    }

    @Override
    public void initialData() {
        // Must run before rows that rely on subjectMap.
        List<Subject> subjects = subjectDao.getAllSubjects();
        if(CollectionUtils.isNotEmpty(subjects)){
            subjectMap = BaseUtils.listToMap(subjects, "name");
        }
        
    }
}
