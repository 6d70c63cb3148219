/*
 * Converts between the StudentTeachGoal entity and target scores with two static methods that
 * mutate the object the caller passes in. toDto passes all five scores through BaseUtils.divided
 * without null checks and copies id and isAssure, but not studentId. toTeachGoal multiplies each
 * non-null score back by BizConf.SCORE_DECIMAL and copies studentId and isAssure only when
 * present; it never sets the entity's id.
 */
package com.ixtavan.wedo.sal.student.dto.teach;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.student.po.StudentTeachGoal;

import lombok.Data;

@Data
public class TeachGoalBase {
    /**
     * A primitive long, so a new dto holds 0 here rather than null.
     */
    private long id;
    private Long studentId;
    /**
     * 总目标
     */
    private Double total;
    /**
     * 听力目标
     */
    private Double listening;
    /**
     * 阅读目标
     */
    private Double reading;
    /**
     * 写作目标
     */
    private Double writing;
    /**
     * 口语目标
     */
    private Double speaking;
    /**
     * 入学测试结果能否达到总目标
     */
    private Integer isAssure;

    /**
     * Unlike TeachEffectBase.toTeachEffectDto, no score is null-checked here, and the dto's
     * studentId is left unchanged.
     */
    public static void toDto(StudentTeachGoal teachGoal, TeachGoalBase dto){
        dto.setId(teachGoal.getId());
        dto.setIsAssure(teachGoal.getIsAssure());

        dto.setTotal(BaseUtils.divided(teachGoal.getTotal(), BizConf.SCORE_DECIMAL, 2));

        dto.setListening(BaseUtils.divided(teachGoal.getListening(), BizConf.SCORE_DECIMAL, 2));

        dto.setReading(BaseUtils.divided(teachGoal.getReading(), BizConf.SCORE_DECIMAL, 2));

        dto.setWriting(BaseUtils.divided(teachGoal.getWriting(), BizConf.SCORE_DECIMAL, 2));

        dto.setSpeaking(BaseUtils.divided(teachGoal.getSpeaking(), BizConf.SCORE_DECIMAL, 2));
    }

    /**
     * Only non-null dto fields overwrite the entity, so a partial dto changes just what it
     * carries; for example, a dto with only isAssure set updates isAssure alone.
     */
    public static void toTeachGoal(StudentTeachGoal teachGoal, TeachGoalBase dto){
        if(dto.getStudentId()!=null)
            teachGoal.setStudentId(dto.getStudentId());
        if(dto.getIsAssure()!=null)
            teachGoal.setIsAssure(dto.getIsAssure());
        if(dto.getTotal()!=null)
            teachGoal.setTotal(BaseUtils.multiply(dto.getTotal(),BizConf.SCORE_DECIMAL));

        if(dto.getListening()!=null)
            teachGoal.setListening(BaseUtils.multiply(dto.getListening(),BizConf.SCORE_DECIMAL));

        if(dto.getReading()!=null)
            teachGoal.setReading(BaseUtils.multiply(dto.getReading(),BizConf.SCORE_DECIMAL));

        if(dto.getSpeaking()!=null)
            teachGoal.setSpeaking(BaseUtils.multiply(dto.getSpeaking(),BizConf.SCORE_DECIMAL));

        if(dto.getWriting()!=null)
            teachGoal.setWriting(BaseUtils.multiply(dto.getWriting(),BizConf.SCORE_DECIMAL));
    }
}
