/*
 * Implements logging and lookup of operation records on top of the record and user DAOs. A search
 * first turns an optional user name into user ids through the user DAO. It then asks the record
 * DAO for one page and copies each record into a response that carries a readable type label.
 * Adding a record stamps the current time and saves it with the acting user's id and name.
 */
package com.ixtavan.wedo.sal.oprecord.service.impl;

import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.enums.OpRecordType;
import com.ixtavan.wedo.common.model.IdAndNameDto;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.dal.oprecord.dao.OpRecordDao;
import com.ixtavan.wedo.dal.oprecord.dto.SearchOpRecordReq;
import com.ixtavan.wedo.dal.oprecord.po.OpRecord;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.oprecord.dto.SearchOpRecordResp;
import com.ixtavan.wedo.sal.oprecord.service.OpRecordService;
import com.beust.jcommander.internal.Sets;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpRecordServiceImpl implements OpRecordService {

	@Autowired
	private OpRecordDao opRecordDao;

	@Autowired
	private UserDao userDao;

	@Override
	public List<SearchOpRecordResp> search(SearchOpRecordReq params, PageDto pageDto) {
		Set<Long> userIds = Sets.newHashSet();
		if (StringUtils.isNotBlank(params.getUserName())) {
			List<User> users = userDao.getByNameOrMobile(params.getUserName());
			if (CollectionUtils.isNotEmpty(users)) {
				// Collects each matched user's id property into the set; when the name matches no
				// user, the set stays empty, the same as when no name is given.
				userIds = BaseUtils.getPropertiesList(users, "id");
			}
		}
		List<OpRecord> records = opRecordDao.getRecordByParams(params, userIds, pageDto);
		List<SearchOpRecordResp> data = Lists.newArrayList();
		// A null result from the DAO yields an empty list rather than null.
		if (records != null) {
			SearchOpRecordResp item = null;
			for (OpRecord record : records) {
				item = new SearchOpRecordResp();
				item.setContent(record.getContent());
				// Converts the create time to epoch milliseconds; a record without a create time
				// throws a NullPointerException here.
				item.setCreateTime(record.getCreateTime().getTime());
				item.setId(record.getId());
				item.setOpType(record.getOpType());
				// Looks up the enum by the stored numeric type so the response carries its label
				// next to the raw value.
				item.setOpTypeStr(OpRecordType.get(record.getOpType()).getLabel());
				item.setUserId(record.getUserId());
				item.setUserName(record.getUserName());
				data.add(item);
			}
		}
		return data;
	}

	@Override
	public void addOpRecord(Long id, OpRecordType opType, String content, IdAndNameDto opUser) {
		Date now = new Date();
		OpRecord record = new OpRecord();
		record.setContent(content);
		record.setCreateTime(now);
		// The id argument is the target of the operation and is stored as the record's
		// destination.
		record.setDest(id);
		record.setOpType(opType.getType());
		record.setUserId(opUser.getId());
		record.setUserName(opUser.getName());
		opRecordDao.save(record);
	}

}
