/*
 * Imports clue rows from an uploaded spreadsheet. A static block parses a fixed
 * "label:property:required" spec into cache, which maps each header label to its property name,
 * column position and required flag. validateHeader checks that uploaded headers follow that
 * order. initialData loads subjects into subjectMap by name, and it must run before rows are saved
 * so that course names resolve. saveSingleData handles one row: it optionally checks that an
 * adviser auto-allocation exists, builds a ClueImportReqDto through buildOrgInfoDto and passes it
 * to clueService.importClueInfos.
 */
package com.ixtavan.wedo.biz.student.service.impl;

import com.ixtavan.wedo.biz.student.dto.ClueImportReqDto;
import com.ixtavan.wedo.biz.student.service.ClueService;
import com.ixtavan.wedo.common.enums.AutoAllocClueType;
import com.ixtavan.wedo.common.enums.ShowInfoType;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.ParamValidateUtils;
import com.ixtavan.wedo.dal.edu.dao.course.SubjectDao;
import com.ixtavan.wedo.dal.edu.po.Subject;
import com.ixtavan.wedo.dal.system.po.AutoAllocClue;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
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

@Service
public class ImportClueServiceImpl implements ImportDataProcessService {
    private static final Logger log = LoggerFactory.getLogger(ImportClueServiceImpl.class);
    @Resource
    private ClueService clueService;
    @Resource
    private SubjectDao subjectDao;
    @Resource
    private OpRecordService opRecordService;

    /**
     * Filled once at class load and only read afterwards; it is keyed by trimmed header label and
     * shared by all instances.
     */
    private static final Map<String, Map<String, Object>> cache = Maps.newHashMap();
    /**
     * The same success result is returned for every row that saves.
     */
    private static final SingleSaveErrorResult IMPORT_SUCCESS = SingleSaveErrorResult.createSuccessResult("导入成功!");
    /**
     * Empty until initialData runs, so until then any non-empty course cell fails validation.
     */
    private Map<String, Subject> subjectMap = Maps.newHashMap();
    static {
        // Each comma-separated entry is label, property and required flag; the first two literals
        // join into "姓名:name:true", giving property name, index 0 and required true. The spec has
        // 31 entries, indexed 0 to 30.
        String header = "姓名:name" +
                ":true,"
                + "身份:relationTypeStr:true,"
                + "手机号:mobile:true,"
                + "来源渠道:channelTypeStr:true,"
                + "来源明细:sourceDetail:true,"
                + "代理人:agent:false,"
                + "学员性别:genderStr:false,"
                + "预期课程:subjectName:false,"
                + "意向国家:purposerCountry:false,"
                + "学校:studySchool:false,"
                + "年级:grade:false,"
                + "专业:major:false,"
                + "邮箱:mail:false,"
                + "QQ:qq:false,"
                + "微信号:wechat:false,"
                + "家庭住址:address:false,"
                + "既定中介:hasIntermediaryStr:false,"
                + "中介:intermediaryName:false,"
                + "跟进状态:consultStatusStr:false,"
                + "意向级别:studyPhaseStr:false,"
                + "姓名1:contactsName:false,"
                + "身份1:contactsRelationTypeStr:false,"
                + "手机号1:contactsMobile:false,"
                + "邮箱1:contactsEmail:false,"
                + "姓名2:contacts2Name:false,"
                + "身份2:contacts2RelationTypeStr:false,"
                + "手机号2:contacts2Mobile:false,"
                + "邮箱2:contacts2Email:false,"
                + "是否参加考试:takeExamStr:false,"
                + "考试成绩:takeScore:false,"
                + "备注:remarks:false";

        if (StringUtils.isNotBlank(header) && header.contains(":")) {
            String[] cells = header.split(",");
            int index = 0;
            Map<String, Object> subMap = null;
            for (String cell : cells) {
                subMap = Maps.newHashMap();
                // Labels and property names cannot contain ':' or ','. Boolean.parseBoolean treats
                // anything but "true" (ignoring case) as false.
                String[] column = cell.split(":");
                String name = column[0].trim();
                String propName = column[1];
                boolean notEmpty = Boolean.parseBoolean(column[2]);
                subMap.put("propName", propName);
                // The 0-based position in the spec; validateHeader uses it to enforce column
                // order.
                subMap.put("index", index);
                subMap.put("notEmpty", notEmpty);
                cache.put(name, subMap);
                index++;
            }
        }
    }

    /**
     * service 类型
     *
     * @return ShowInfoType 类型
     */
    @Override
    public ShowInfoType getProcessType() {
        return ShowInfoType.CLUE;
    }

    /**
     * 验证表头是否和预期的一致
     */
    @Override
    public boolean validateHeader(List<String> headers) {
        // A null or empty header list is rejected.
        if (CollectionUtils.isEmpty(headers)) {
            return false;
        }

        // Each trimmed header must be a known label whose spec index equals its position. A
        // leading prefix of the spec therefore passes, but a skipped column fails: [姓名, 手机号] fails
        // because 手机号 has index 2 at position 1.
        int index = 0;
        for (String header : headers) {
            if (!cache.containsKey(header.trim())) {
                return false;
            }
            //header格式也有要求，即 ： 字段在表格中的顺序固定
            Map<String, Object> item = cache.get(header.trim());
            int sequence = (Integer) item.get("index");
            if (index != sequence) {
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * 存储每行的数据
     */
    @Override
    public SingleSaveErrorResult saveSingleData(Long schoolId, Long marketId, Integer autoAllocClueType, List<String> headers, Object[] lineData, Long creatorId) {
        // This runs before the try block, so an empty row surfaces as IllegalArgumentException
        // rather than a BusinessException.
        Preconditions.checkArgument(lineData != null && lineData.length > 0, "lineData 为空");
        try {
            // The adviser check runs for every row, and a school without an adviser
            // auto-allocation rejects the row before any parsing.
            if (autoAllocClueType == AutoAllocClueType.Adviser.getType()) {
                AutoAllocClue autoAllocClue = clueService.getAutoAllocClue(AutoAllocClueType.Adviser.getType(), null, schoolId);
                if (autoAllocClue == null) {
                    throw new BusinessException(WedoErrorCode.BUSINESS_ERROR, "没有线索对象的该校的课程顾问");
                }
            }
            ClueImportReqDto dto = buildOrgInfoDto(lineData, headers);
            dto.setSchoolId(schoolId);
            dto.setAutoAllocClueType(autoAllocClueType);
            // A null marketId is passed as 0.
            clueService.importClueInfos(dto, creatorId, marketId != null ? marketId : 0);
        } catch (BusinessException ex) {
            log.warn("save clue error:{}", ex);
            throw ex;
        } catch (Exception ex) {
            log.warn("save clue error:{}", ex);
            throw new BusinessException(WedoErrorCode.HANDLER_FAILED);
        }
        return IMPORT_SUCCESS;
    }

    /**
     * 将excel一行数据，封装成ClueImportReqDto对象
     */
    private ClueImportReqDto buildOrgInfoDto(Object[] lineData, List<String> headers) {
        // The header list is checked again for every row; both checks throw
        // IllegalArgumentException on mismatch.
        Preconditions.checkArgument(lineData.length == headers.size(), "数据数目和表头不匹配");
        Preconditions.checkArgument(validateHeader(headers), "表头格式错误:" + headers.toString());

        ClueImportReqDto dto = new ClueImportReqDto();
        for (int i = 0; i < lineData.length; i++) {
            String cnName = headers.get(i).trim();
            // The cache lookup cannot miss here, because validateHeader has just confirmed that
            // every label exists.
            String propName = cache.get(cnName).get("propName").toString();
            boolean notEmpty = Boolean.parseBoolean(cache.get(cnName).get("notEmpty").toString());
            Object value = lineData[i];

            if (propName != null) {
                // A required cell fails when it is null or a blank string.
                if (notEmpty && (value == null || (value instanceof String && StringUtils.isBlank((String) value)))) {
                    throw new BusinessException(WedoErrorCode.FORMAT_ERROR, "【" + cnName + "】不能为空");
                }
                if (propName.equals("subjectName")) {
                    // Null and empty course cells skip the check; any other value must be a
                    // subject name loaded by initialData.
                    if (value != null && !"".equals(value) && subjectMap.get(value) == null) {
                        throw new BusinessException(WedoErrorCode.FORMAT_ERROR, "意向课程不存在");
                    }
                }
                try {
                    // Because && binds tighter than ||, the property is set when the value is a
                    // non-null non-String or a non-blank String; null and blank cells leave the
                    // dto field untouched.
                    if (value != null && value instanceof String == false || (value instanceof String && StringUtils.isBlank((String) value) == false)) {
                        BeanUtils.setProperty(dto, propName, value);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    log.warn("set InvalidDefaultRespDto.{} = {} failed!", propName, value);
                    throw new BusinessException(WedoErrorCode.FORMAT_ERROR);
                }
            }
        }
        // Runs after the copy loop because it works on the fields that loop populated.
        ClueImportReqDto.enumToType(dto);
        // subjectId is 0 when the course name is absent or unknown; otherwise it is the matching
        // subject's id.
        dto.setSubjectId(subjectMap.get(dto.getSubjectName()) == null ? 0 : subjectMap.get(dto.getSubjectName()).getId());

        // Mobile is validated only after the copy, so a present but malformed number yields
        // MOBILE_FORMAT_ERROR.
        if (!ParamValidateUtils.validateMobile(dto.getMobile())) {
            throw new BusinessException(WedoErrorCode.MOBILE_FORMAT_ERROR);
        }
        return dto;
    }

    /**
     * 加载课程信息
     */
    @Override
    public void initialData() {
        // The map is replaced by one keyed on subject name; an empty or null result keeps the
        // previous map.
        List<Subject> subjects = subjectDao.getAllSubjects();
        if (CollectionUtils.isNotEmpty(subjects)) {
            subjectMap = BaseUtils.listToMap(subjects, "name");
        }
    }
}
