/*
 * Converts between the StudentTeachEffect entity and this score-holding transfer object in both
 * directions, using two static methods that fill a target supplied by the caller. toTeachEffectDto
 * reads each entity score through BaseUtils.divided with BizConf.SCORE_DECIMAL and scale 2.
 * toTeachEffect writes scores back through BaseUtils.multiply with the same constant. Neither
 * method creates objects: toTeachEffectDto mutates the dto and toTeachEffect mutates the entity,
 * so the caller must pass both instances.
 */
package com.ixtavan.wedo.sal.student.dto.teach;

import com.ixtavan.wedo.common.constant.BizConf;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.student.po.StudentTeachEffect;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class TeachEffectBase {
    private Long id;
    private Long studentId;
    private String name;
    /**
     * 考试类型
     */
    private Integer testType;
    /**
     * 考试时间
     */
    private Long testTime;
    /**
     * 总分
     */
    private Double total;
    /**
     * 听力分数
     */
    private Double listening;

    /**
     * 阅读分数
     */
    private Double reading;
    /**
     * 写作分数
     */
    private Double writing;
    /**
     * 口试分数
     */
    private Double speaking;

    /**
     * Copies id, studentId, name and testType directly, turns testTime into epoch milliseconds and
     * converts each score. A null sub-score is skipped, so a reused dto keeps whatever value it
     * already held for that field.
     */
    public static void toTeachEffectDto(StudentTeachEffect teachEffect, TeachEffectBase dto){
        dto.setId(teachEffect.getId());
        dto.setStudentId(teachEffect.getStudentId());
        dto.setName(teachEffect.getName());
        dto.setTestType(teachEffect.getTestType());
        // A missing test time becomes 0 instead of null; for example, a Date 1000 ms after the
        // epoch yields 1000.
        dto.setTestTime(teachEffect.getTestTime()==null?0L:teachEffect.getTestTime().getTime());
        // total goes through the conversion with no null guard, unlike the four sub-scores below.
        dto.setTotal(BaseUtils.divided(teachEffect.getTotal(), BizConf.SCORE_DECIMAL, 2));
        if(teachEffect.getListening()!=null)
            dto.setListening(BaseUtils.divided(teachEffect.getListening(), BizConf.SCORE_DECIMAL, 2));
        if(teachEffect.getReading()!=null)
            dto.setReading(BaseUtils.divided(teachEffect.getReading(), BizConf.SCORE_DECIMAL, 2));
        if(teachEffect.getWriting()!=null)
            dto.setWriting(BaseUtils.divided(teachEffect.getWriting(), BizConf.SCORE_DECIMAL, 2));
        if(teachEffect.getSpeaking()!=null)
            dto.setSpeaking(BaseUtils.divided(teachEffect.getSpeaking(), BizConf.SCORE_DECIMAL, 2));

    }

    /**
     * Fills the entity from the dto. A null id or sub-score leaves the entity's current value
     * untouched. Name, total, studentId, testTime and testType each fall back to a default, so
     * this method always writes those five fields.
     */
    public static void toTeachEffect(StudentTeachEffect teachEffect, TeachEffectBase dto){
        if(dto.getId()!=null)
            teachEffect.setId(dto.getId());
        if(StringUtils.isNotBlank(dto.getName()))
            teachEffect.setName(dto.getName());
        else teachEffect.setName("");
        // Keep paired with the divided(…, SCORE_DECIMAL, 2) calls in toTeachEffectDto so a
        // save-and-load round trip returns the same score.
        if(dto.getListening()!=null)
            teachEffect.setListening(BaseUtils.multiply(dto.getListening(),BizConf.SCORE_DECIMAL));
        if(dto.getReading()!=null)
            teachEffect.setReading(BaseUtils.multiply(dto.getReading(),BizConf.SCORE_DECIMAL));
        if(dto.getSpeaking()!=null)
            teachEffect.setSpeaking(BaseUtils.multiply(dto.getSpeaking(),BizConf.SCORE_DECIMAL));
        // A missing total is stored as 0L rather than left as it was.
        if(dto.getTotal()!=null)
            teachEffect.setTotal(BaseUtils.multiply(dto.getTotal(),BizConf.SCORE_DECIMAL));
        else teachEffect.setTotal(NumberUtils.LONG_ZERO);
        if(dto.getWriting()!=null)
            teachEffect.setWriting(BaseUtils.multiply(dto.getWriting(),BizConf.SCORE_DECIMAL));
        if(dto.getStudentId()!=null)
            teachEffect.setStudentId(dto.getStudentId());
        else teachEffect.setStudentId(NumberUtils.LONG_ZERO);
        // The dto holds epoch milliseconds, so 1000 becomes new Date(1000); with no time given,
        // the current moment is stored instead.
        if(dto.getTestTime()!=null)
            teachEffect.setTestTime(new Date(dto.getTestTime()));
        else teachEffect.setTestTime(new Date());
        if(dto.getTestType()!=null)
            teachEffect.setTestType(dto.getTestType());
        else teachEffect.setTestType(NumberUtils.INTEGER_ZERO);
    }
}
