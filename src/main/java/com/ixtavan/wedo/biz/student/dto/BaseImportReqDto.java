/*
 * Holds one imported student row twice over: as raw text labels and as the typed fields it
 * inherits, and it turns the labels into typed codes. enumToType is the bridge between them. For
 * each non-blank label it looks up the enum with that label and writes the enum's type code into
 * the matching inherited field. When no enum matches, it throws a parameter error. Blank or null
 * labels are skipped, so their typed field keeps whatever value it already had. Callers must fill
 * the text fields and run enumToType before they read the typed fields.
 */
package com.ixtavan.wedo.biz.student.dto;

import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.enums.ConsultStatus;
import com.ixtavan.wedo.common.enums.GenderType;
import com.ixtavan.wedo.common.enums.RelationType;
import com.ixtavan.wedo.common.enums.StudyPhase;
import com.ixtavan.wedo.common.enums.WedoErrorCode;
import com.ixtavan.wedo.common.enums.YesOrNoType;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.sal.student.dto.StudentBaseDto;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class BaseImportReqDto extends StudentBaseDto {
    /**
     * enumToType never reads this field.
     */
    private String subjectName;
    private String relationTypeStr; // 身份类型
    private String channelTypeStr; // 来源渠道
    private String genderStr; // 性别类型
    /**
     * This is a yes/no label, and enumToType maps it through YesOrNoType into hasIntermediary.
     */
    private String hasIntermediaryStr;
    private String studyPhaseStr; // 学生阶段
    private String consultStatusStr; // 跟进状态
    private String canRecommendStr; // 是否可推荐
    /**
     * This feeds contactsRelationType and the next field feeds contacts2RelationType, and both go
     * through RelationType.
     */
    private String contactsRelationTypeStr; // 身份类型
    private String contacts2RelationTypeStr; // 身份类型
    private String takeExamStr; // 参加考试类型
    private String hasDepositeStr; // 是否缴纳定金

    /**
     * Fields are handled in a fixed order and the dto is changed in place. If a later label fails,
     * the earlier typed fields have already been overwritten when the exception escapes. Each
     * lookup runs twice, once for the null check and once to read the type.
     */
    public static void enumToType(BaseImportReqDto dto) {

        // For example, a canRecommendStr of only spaces counts as blank and is skipped, leaving
        // canRecommend unchanged. A non-blank label with no YesOrNoType match throws PARAM_ERROR.
        if (StringUtils.isNotBlank(dto.getCanRecommendStr())) {
            if (YesOrNoType.getByLable(dto.getCanRecommendStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "是否可推类型错误");
            }
            dto.setCanRecommend(YesOrNoType.getByLable(dto.getCanRecommendStr()).getType());
        }
        if (StringUtils.isNotBlank(dto.getChannelTypeStr())) {
            if (ChannelType.getByLable(dto.getChannelTypeStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "来源渠道不存在");
            }
            dto.setChannelType(ChannelType.getByLable(dto.getChannelTypeStr()).getType());
        }
        if (StringUtils.isNotBlank(dto.getConsultStatusStr())) {
            if (ConsultStatus.getByLable(dto.getConsultStatusStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不识别的跟进状态类型");
            }
            dto.setConsultStatus(ConsultStatus.getByLable(dto.getConsultStatusStr()).getType());
        }
        // The second contact is converted before the first, so when both labels are invalid the
        // exception comes from this check.
        if (StringUtils.isNotBlank(dto.getContacts2RelationTypeStr())) {
            if (RelationType.getByLable(dto.getContacts2RelationTypeStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不识别的身份类型");
            }
            dto.setContacts2RelationType(RelationType.getByLable(dto.getContacts2RelationTypeStr()).getType());
        }
        if (StringUtils.isNotBlank(dto.getContactsRelationTypeStr())) {
            if (RelationType.getByLable(dto.getContactsRelationTypeStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不识别的身份类型");
            }
            dto.setContactsRelationType(RelationType.getByLable(dto.getContactsRelationTypeStr()).getType());
        }
        if (StringUtils.isNotBlank(dto.getGenderStr())) {
            if (GenderType.getByLable(dto.getGenderStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不识别的性别类型");
            }
            dto.setGender(GenderType.getByLable(dto.getGenderStr()).getType());
        }
        if (StringUtils.isNotBlank(dto.getHasIntermediaryStr())) {
            if (YesOrNoType.getByLable(dto.getHasIntermediaryStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不识别的既定中介类型");
            }
            dto.setHasIntermediary(YesOrNoType.getByLable(dto.getHasIntermediaryStr()).getType());
        }
        if (StringUtils.isNotBlank(dto.getHasDepositeStr())) {
            if (YesOrNoType.getByLable(dto.getHasDepositeStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不识别的缴纳定金状态");
            }
            dto.setHasDeposite(YesOrNoType.getByLable(dto.getHasDepositeStr()).getType());
        }
        if (StringUtils.isNotBlank(dto.getRelationTypeStr())) {
            if (RelationType.getByLable(dto.getRelationTypeStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不识别的身份类型");
            }
            dto.setRelationType(RelationType.getByLable(dto.getRelationTypeStr()).getType());
        }
        if (StringUtils.isNotBlank(dto.getStudyPhaseStr())) {
            if (StudyPhase.getByLable(dto.getStudyPhaseStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不识别的意向级别");
            }
            dto.setStudyPhase(StudyPhase.getByLable(dto.getStudyPhaseStr()).getType());
        }
        // Like the other yes/no flags, takeExam uses YesOrNoType, so it accepts the same labels as
        // canRecommend, hasIntermediary and hasDeposite.
        if (StringUtils.isNotBlank(dto.getTakeExamStr())) {
            if (YesOrNoType.getByLable(dto.getTakeExamStr()) == null) {
                throw new BusinessException(WedoErrorCode.PARAM_ERROR, "不识别的参加考试类型");
            }
            dto.setTakeExam(YesOrNoType.getByLable(dto.getTakeExamStr()).getType());
        }

    }

}
