package com.ixtavan.wedo.sal.student.dto;

import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ConsultStatus;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.RelationType;
import com.ixtavan.wedo.common.enums.StudyPhase;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.dal.student.po.Student;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 合并线索接收map用到的实例
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClueMergeBaseReq {
    /**
     * Key of one submitted field, matched case-sensitively against the literal field names in
     * merMapToStudent; it must not be null, because each branch calls equals or endsWith on it.
     */
    private String name;
    /**
     * Raw submitted value: a String for text fields, an Integer for enum-coded fields cast with
     * (int), and for ID, score and time fields anything whose String.valueOf form parses as a
     * number.
     */
    private Object value;

    /**
     * Copies name/value pairs onto an existing Student, so fields with no entry in the list keep
     * their current values. The if-blocks are independent, not else-if, so each entry is checked
     * against every name. Unknown names are ignored, and a repeated name lets the later entry win.
     * A BusinessException thrown part way leaves earlier entries already applied to the student.
     */
    public static void merMapToStudent(List<ClueMergeBaseReq> dtos, Student student) {
        // An empty list changes nothing on the student.
        for (ClueMergeBaseReq dto : dtos) {
            // For required text fields such as name, only null is rejected, so an empty string is
            // still stored.
            if (dto.getName().equals("name")) {
                if (dto.getValue() == null) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "姓名不能为空");
                }
                student.setName((String) dto.getValue());
            }
            // Case-sensitive suffix test: "contactsRelationType" and "contacts2RelationType" end
            // in "RelationType" with a capital R, so they skip this block and are handled by their
            // own branches further down.
            if (dto.getName().endsWith("relationType")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setRelationType(0);
                } else {
                    // A present value is unboxed with (int), so it must arrive as an Integer; a
                    // numeric String here throws ClassCastException before the enum lookup runs.
                    if (RelationType.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "关系不合法");
                    }
                    student.setRelationType(RelationType.get((int) dto.getValue()).getType());
                }

            }
            // The mobile number is stored as given, with no format check in this method.
            if (dto.getName().equals("mobile")) {
                if (dto.getValue() == null) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "手机号不能为空");
                }
                student.setMobile((String) dto.getValue());
            }
            // School is the only numeric ID that is mandatory; a null or blank value fails instead
            // of defaulting to 0 as subjectId and adviserId do.
            if (dto.getName().equals("schoolId")) {
                if (dto.getValue() == null || StringUtils.isBlank(String.valueOf(dto.getValue()))) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "校区不能为空");
                }
                // Going through String.valueOf lets Integer, Long or numeric String values all
                // parse: Integer 12 becomes "12" and then 12L, while "abc" throws
                // NumberFormatException.
                student.setSchoolId(Long.parseLong(String.valueOf(dto.getValue())));
            }
            // Blank is checked before the enum lookup so that a missing channel gives a clearer
            // error message than an unknown code would.
            if (dto.getName().equals("channelType")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "渠道来源不能为空");
                }
                // The lookup is repeated on the next line to get the stored code, so the value is
                // cast and resolved twice.
                if (ChannelType.get((int) dto.getValue()) == null) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "渠道来源不存在");
                }
                student.setChannelType(ChannelType.get((int) dto.getValue()).getType());
            }
            // Source detail is mandatory like name and mobile: null fails, but an empty string is
            // accepted.
            if (dto.getName().equals("sourceDetail")) {
                if (dto.getValue() == null) {
                    throw new BusinessException(WedoErrorCode.PARAM_ERROR, "来源详情不能为空");
                }
                student.setSourceDetail((String) dto.getValue());
            }
            // Optional text fields follow one rule: null leaves the student's existing value
            // untouched and does not clear it.
            if (dto.getName().equals("agent")) {
                if (dto.getValue() != null) {
                    student.setAgent((String) dto.getValue());
                }
            }
            // For enum-coded optional fields, a null or blank value resets the field to 0 instead
            // of leaving it unchanged, so a merge can clear them.
            if (dto.getName().equals("gender")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setGender(0);
                } else {
                    if (GenderType.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "性别类型不存在");
                    }
                    student.setGender(GenderType.get((int) dto.getValue()).getType());
                }
            }
            // Subject ID defaults to 0L when absent; otherwise it parses like schoolId, with no
            // check that the ID exists.
            if (dto.getName().equals("subjectId")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setSubjectId(0L);
                } else {
                    student.setSubjectId(Long.parseLong(String.valueOf(dto.getValue())));
                }
            }
            // Together with the blocks below down to address, this applies the null-skip rule for
            // plain text fields.
            if (dto.getName().equals("purposerCountry")) {
                if (dto.getValue() != null) {
                    student.setPurposerCountry((String) dto.getValue());
                }
            }
            if (dto.getName().equals("studySchool")) {
                if (dto.getValue() != null) {
                    student.setStudySchool((String) dto.getValue());
                }
            }
            if (dto.getName().equals("grade")) {
                if (dto.getValue() != null) {
                    student.setGrade((String) dto.getValue());
                }
            }
            if (dto.getName().equals("major")) {
                if (dto.getValue() != null) {
                    student.setMajor((String) dto.getValue());
                }
            }
            if (dto.getName().equals("mail")) {
                if (dto.getValue() != null) {
                    student.setMail((String) dto.getValue());
                }
            }
            if (dto.getName().equals("qq")) {
                if (dto.getValue() != null) {
                    student.setQq((String) dto.getValue());
                }
            }
            if (dto.getName().equals("wechat")) {
                if (dto.getValue() != null) {
                    student.setWechat((String) dto.getValue());
                }
            }
            if (dto.getName().equals("address")) {
                if (dto.getValue() != null) {
                    student.setAddress((String) dto.getValue());
                }
            }
            // Yes/no flags are validated against YesOrNoType, but the raw int is stored, not a
            // getType() result.
            if (dto.getName().equals("hasIntermediary")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setHasIntermediary(0);
                } else {
                    if (YesOrNoType.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "既定中介不存在");
                    }
                    // Unlike relationType, the validated enum is not used here; the stored code is
                    // the submitted integer itself.
                    student.setHasIntermediary((int) dto.getValue());
                }
            }
            if (dto.getName().equals("intermediaryName")) {
                if (dto.getValue() != null) {
                    student.setIntermediaryName((String) dto.getValue());
                }
            }
            // Study phase follows the yes/no pattern: blank becomes 0, and otherwise the code must
            // exist in StudyPhase and is stored raw.
            if (dto.getName().equals("studyPhase")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setStudyPhase(0);
                } else {
                    if (StudyPhase.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "意向级别不存在");
                    }
                    student.setStudyPhase((int) dto.getValue());
                }
            }
            if (dto.getName().equals("consultStatus")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setConsultStatus(0);
                } else {
                    if (ConsultStatus.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "跟进状态不存在");
                    }
                    student.setConsultStatus((int) dto.getValue());
                }
            }
            // The error message on this branch says "empty", but it is thrown only when a
            // non-blank code is not found in YesOrNoType.
            if (dto.getName().equals("canRecommend")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setCanRecommend(0);
                } else {
                    if (YesOrNoType.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "是否可推荐为空");
                    }
                    student.setCanRecommend((int) dto.getValue());
                }
            }
            if (dto.getName().equals("contactsName")) {
                if (dto.getValue() != null) {
                    student.setContactsName((String) dto.getValue());
                }
            }
            // Validated against the same RelationType enum as relationType, but the raw int is
            // stored.
            if (dto.getName().equals("contactsRelationType")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setContactsRelationType(0);
                } else {
                    if (RelationType.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "关系类型不存在");
                    }
                    // Stores the submitted code directly; for codes where getType() equals the
                    // code, this gives the same result as the relationType branch.
                    student.setContactsRelationType((int) dto.getValue());
                }
            }
            if (dto.getName().equals("contactsMobile")) {
                if (dto.getValue() != null) {
                    student.setContactsMobile((String) dto.getValue());
                }
            }
            if (dto.getName().equals("contactsEmail")) {
                if (dto.getValue() != null) {
                    student.setContactsEmail((String) dto.getValue());
                }
            }
            if (dto.getName().equals("contacts2Name")) {
                if (dto.getValue() != null) {
                    student.setContacts2Name((String) dto.getValue());
                }
            }
            if (dto.getName().equals("contacts2RelationType")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setContacts2RelationType(0);
                } else {
                    if (RelationType.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "关系类型不存在");
                    }
                    student.setContacts2RelationType((int) dto.getValue());
                }
            }
            if (dto.getName().equals("contacts2Mobile")) {
                if (dto.getValue() != null) {
                    student.setContacts2Mobile((String) dto.getValue());
                }
            }
            if (dto.getName().equals("contacts2Email")) {
                if (dto.getValue() != null) {
                    student.setContacts2Email((String) dto.getValue());
                }
            }
            // The exam flag is validated against YesOrNoType like the other flags; blank becomes
            // 0.
            if (dto.getName().equals("takeExam")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setTakeExam(0);
                } else {
                    if (YesOrNoType.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "是否参加考试不存在");
                    }
                    student.setTakeExam((int) dto.getValue());
                }
            }
            // Score is nullable: absence sets null rather than 0, so "no score" stays distinct
            // from a zero score.
            if (dto.getName().equals("takeScore")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setTakeScore(null);
                } else {
                    // Accepts any numeric form via its string: Double 85.5 becomes "85.5" and then
                    // 85.5f; Integer 90 becomes 90.0f.
                    student.setTakeScore(Float.parseFloat(String.valueOf(dto.getValue())));
                }
            }
            if (dto.getName().equals("remarks")) {
                if (dto.getValue() != null) {
                    student.setRemarks((String) dto.getValue());
                }
            }
            // Adviser and TMK IDs both default to 0L when absent and otherwise parse like
            // schoolId.
            if (dto.getName().equals("adviserId")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setAdviserId(0L);
                } else {
                    student.setAdviserId(Long.parseLong(String.valueOf(dto.getValue())));
                }
            }
            if (dto.getName().equals("tmkId")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setTmkId(0L);
                } else {
                    student.setTmkId(Long.parseLong(String.valueOf(dto.getValue())));
                }
            }
            // The value is treated as epoch milliseconds; null or blank clears the time.
            if (dto.getName().equals("petitionTime")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setPetitionTime(null);
                } else {
                    // A zero timestamp also clears the time, so 0 and blank act the same, while
                    // 1000 becomes one second past the epoch. A decimal form such as "1.5E12"
                    // fails parseLong.
                    if (Long.parseLong(String.valueOf(dto.getValue())) != 0) {
                        student.setPetitionTime(new Date(Long.parseLong(String.valueOf(dto.getValue()))));
                    } else {
                        student.setPetitionTime(null);
                    }
                }
            }
            // The deposit flag is validated like the other yes/no codes, and its amount is handled
            // in the next block.
            if (dto.getName().equals("hasDeposite")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setHasDeposite(0);
                } else {
                    if (YesOrNoType.get((int) dto.getValue()) == null) {
                        throw new BusinessException(WedoErrorCode.PARAM_ERROR, "是否缴纳订金不存在");
                    }
                    student.setHasDeposite((int) dto.getValue());
                }
            }
            // The amount is nullable: a null or blank value clears it instead of setting 0.
            if (dto.getName().equals("deposite")) {
                if (dto.getValue() == null || (StringUtils.isBlank(String.valueOf(dto.getValue())))) {
                    student.setDeposite(null);
                } else {
                    // The amount is unboxed with (int), so it must be an Integer; a String or
                    // Double amount throws ClassCastException.
                    student.setDeposite((int) dto.getValue());
                }
            }
        }
    }
}
