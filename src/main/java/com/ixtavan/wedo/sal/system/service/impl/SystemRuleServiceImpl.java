/*
 * Stores one CRM system rule as a JSON string on a SystemRule row and keeps the auto-allocation
 * clue records in step with the TMK and adviser user lists carried in that rule.
 * saveOrUpDateCrmRue writes the rule row first. It then passes the same DTO to saveAutoAllocClue,
 * which, for each of the two types, either compares the requested users with the stored records or
 * deletes every record of that type. getRule and getCRMSystemRule both read through getSystemRule,
 * and the latter parses the stored JSON back into the DTO.
 */
package com.ixtavan.wedo.sal.system.service.impl;

import com.ixtavan.wedo.common.enums.AutoAllocClueType;
import com.ixtavan.wedo.common.enums.ChannelType;
import com.ixtavan.wedo.common.model.BaseLoginUser;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.JacksonUtil;
import com.ixtavan.wedo.common.util.LoginUtil;
import com.ixtavan.wedo.dal.system.dao.AutoAllocClueDao;
import com.ixtavan.wedo.dal.system.dao.SystemRuleDao;
import com.ixtavan.wedo.dal.system.po.AutoAllocClue;
import com.ixtavan.wedo.dal.system.po.SystemRule;
import com.ixtavan.wedo.sal.system.dto.CRMSystemRuleAddDto;
import com.ixtavan.wedo.sal.system.service.SystemRuleService;
import com.beust.jcommander.internal.Lists;
import com.beust.jcommander.internal.Maps;
import com.beust.jcommander.internal.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemRuleServiceImpl implements SystemRuleService {

    @Autowired
    private SystemRuleDao systemRuleDao;

    @Autowired
    private AutoAllocClueDao autoAllocClueDao;

    /**
     * rollbackFor = Exception.class makes checked exceptions roll back too, so a failure while
     * syncing allocation records also undoes the rule write.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpDateCrmRue(CRMSystemRuleAddDto crmRule) {
        Long ruleId = crmRule.getId();
        Date now = new Date();
        // If an id is given but no row has it, nothing is written to the rule table, yet the
        // allocation sync below still runs.
        if (ruleId != null) {
            SystemRule rule = systemRuleDao.getById(crmRule.getId());
            if (rule != null) {
                // Timestamps are set on the DTO before it is serialised, so the stored JSON
                // carries the current time in both fields.
                crmRule.setCreateTime(now);
                crmRule.setUpdateTime(now);
                String crmSystemRule = JacksonUtil.obj2Str(crmRule);
                rule.setCrmSystemRule(crmSystemRule);
                rule.setUpdateTime(now);
                // Only the two named columns are updated, so the row's audit rule and create time
                // stay as stored.
                systemRuleDao.update(rule, "updateTime", "crmSystemRule");
            }
        }else{
            SystemRule rule = new SystemRule();
            String crmSystemRule = JacksonUtil.obj2Str(crmRule);
            // A new row starts with an empty audit rule string.
            rule.setAuditSystemRule("");
            rule.setCreateTime(now);
            rule.setCrmSystemRule(crmSystemRule);
            rule.setUpdateTime(now);
            systemRuleDao.save(rule);
        }
        // 补充 自动分配线索规则
        this.saveAutoAllocClue(crmRule);
    }

    void saveAutoAllocClue(CRMSystemRuleAddDto crmRule){
        List<Long> tmkList = crmRule.getTmkAllotList();
        List<Long> ccList = crmRule.getCcAllotList();
        // The current login user becomes the creatorId of every record inserted for either type.
        BaseLoginUser creator = LoginUtil.getCurrentUser();
        // an empty list clears all records of that type
        if (CollectionUtils.isNotEmpty(tmkList)){
            this.saveAndDelTMKOrCC(tmkList , AutoAllocClueType.TMK.getType(), creator);
        }else {
            this.delUserList(null, AutoAllocClueType.TMK.getType());
        }

        if (CollectionUtils.isNotEmpty(ccList)){
            this.saveAndDelTMKOrCC(ccList , AutoAllocClueType.Adviser.getType() , creator);
        }else {
            this.delUserList(null, AutoAllocClueType.Adviser.getType());
        }

    }

    /**
     * Syncs the records of one type to userIds. Ids in both the stored and requested sets are
     * kept, requested-only ids get one new record per ChannelType value, and stored-only ids are
     * deleted. Example: stored {1,2} and requested [2,3] give the union {1,2,3}; 2 is skipped, 3
     * gets a record for each channel, and 1 is deleted. The caller only passes a non-empty
     * userIds.
     */
    void saveAndDelTMKOrCC(List<Long> userIds, int type, BaseLoginUser creator){
        Collection<AutoAllocClue> users = autoAllocClueDao.getRecordByType(type);
        List<AutoAllocClue> saveUsers = Lists.newArrayList();
        Collection<Long> delUserIds = Sets.newHashSet();
        Date now = new Date();
        if (CollectionUtils.isNotEmpty(users)){
            // Stored records exist per channel, so one user may appear several times; collecting
            // them into a Set reduces them to distinct user ids.
            Set<Long> originUserIds = BaseUtils.getPropertiesList(users, "userId");
            Set<Long> unionSet = Sets.newHashSet();
            unionSet.addAll(userIds);
            unionSet.addAll(originUserIds);
            if (CollectionUtils.isNotEmpty(originUserIds) && CollectionUtils.isNotEmpty(userIds)){
                AutoAllocClue saveUser = null;
                for (Long userId : unionSet) {
                    if (userIds.contains(userId) && originUserIds.contains(userId)){     // 交集重复数据不添加
                        continue;
                    }else if (userIds.contains(userId) && !originUserIds.contains(userId)){  //新加的需要保存
                        for (ChannelType channelType : ChannelType.values()) {
                            saveUser = new AutoAllocClue();
                            // allocTime is read from System.nanoTime() separately for each record
                            // built.
                            saveUser.setAllocTime(System.nanoTime());
                            saveUser.setCreateTime(now);
                            saveUser.setCreatorId(creator.getUserId());
                            saveUser.setType(type);
                            saveUser.setUserId(userId);
                            saveUser.setChannelType(channelType.getType());

                            saveUsers.add(saveUser);
                        }
                    }else if (!userIds.contains(userId) && originUserIds.contains(userId)){
                        delUserIds.add(userId);
                    }
                }



            }
        }else{
            // There are no stored records of this type, so every requested user is inserted for
            // every channel.
            AutoAllocClue saveUser = null;
            for (Long userId : userIds) {
                for (ChannelType channelType : ChannelType.values()) {
                    saveUser = new AutoAllocClue();
                    saveUser.setAllocTime(System.nanoTime());
                    saveUser.setCreateTime(now);
                    saveUser.setCreatorId(creator.getUserId());
                    saveUser.setType(type);
                    saveUser.setUserId(userId);
                    saveUser.setChannelType(channelType.getType());

                    saveUsers.add(saveUser);
                }
            }
        }
        // Inserts run before deletes; an id goes either to saveUsers or to delUserIds, never to
        // both.
        if (CollectionUtils.isNotEmpty(saveUsers)){
            autoAllocClueDao.saveAll(saveUsers);
        }
        if (CollectionUtils.isNotEmpty(delUserIds)){
            delUserList(delUserIds, type);
        }
    }

    /**
     * Deletes records of the given type. The userId condition is added only for a non-empty
     * collection, so null or empty removes every record of that type.
     */
    void delUserList(Collection<Long> delUserIds, int type){
        Map<String,Object> condition = Maps.newHashMap();
        condition.put("type", type);
        if (CollectionUtils.isNotEmpty(delUserIds)){
            condition.put("userId", delUserIds);
        }
        autoAllocClueDao.delByCondition(condition);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdateAuditRule() {
    }

    @Override
    public SystemRule getRule() {
        return systemRuleDao.getSystemRule();
    }

    @Override
    public CRMSystemRuleAddDto getCRMSystemRule() throws Exception {
        // Returns null when no rule row exists or its CRM JSON is blank; otherwise the stored JSON
        // is parsed into a CRMSystemRuleAddDto.
        SystemRule rule = systemRuleDao.getSystemRule();
        if (rule != null && !StringUtils.isBlank(rule.getCrmSystemRule())) {
            return JacksonUtil.str2Obj(rule.getCrmSystemRule(), CRMSystemRuleAddDto.class);
        }
        return null;
    }

}
