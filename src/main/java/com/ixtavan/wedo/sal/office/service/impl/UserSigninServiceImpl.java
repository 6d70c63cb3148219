/*
 * Records user sign-ins and builds paged sign-in search results carrying user names and picture
 * URLs. saveUserSignin copies the request onto a new record for the given user and returns the id
 * found on it after saving, all in one transaction rolled back on any exception. search can narrow
 * the records to users matching a name-or-mobile query, while searchByUser pins the filter to one
 * user. Both then batch-load the users of the returned page, map each record to a response with
 * its user name, and pass the list to populatePics, which turns each record's comma-separated
 * storage ids into URLs with one storage lookup per page.
 */
package com.ixtavan.wedo.sal.office.service.impl;

import com.ixtavan.component.permission.util.BaseUtils;
import com.ixtavan.tianxiao.sqlbuilder.dto.PageDto;
import com.ixtavan.wedo.common.util.upload.StorageUtil;
import com.ixtavan.wedo.dal.office.dao.UserSigninDao;
import com.ixtavan.wedo.dal.office.dto.SearchUserSigninReqDto;
import com.ixtavan.wedo.dal.office.po.UserSignin;
import com.ixtavan.wedo.dal.upload.dao.StorageDao;
import com.ixtavan.wedo.dal.upload.po.Storage;
import com.ixtavan.wedo.dal.user.dao.UserDao;
import com.ixtavan.wedo.dal.user.po.User;
import com.ixtavan.wedo.sal.office.dto.SearchUserSigninRespDto;
import com.ixtavan.wedo.sal.office.dto.UserSigninReqDto;
import com.ixtavan.wedo.sal.office.service.UserSigninService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserSigninServiceImpl implements UserSigninService {

    @Autowired
    private UserSigninDao userSigninDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private StorageDao storageDao;

    /**
     * The returned id is whatever save leaves on the entity, read after the DAO call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public long saveUserSignin(long userId, UserSigninReqDto dto) {
        UserSignin userSign = new UserSignin();
        userSign.setUserId(userId);
        UserSigninReqDto.toUserSignin(dto, userSign);
        userSigninDao.save(userSign);
        return userSign.getId();
    }

    @Override
    public long getSigninCountByUserId(long userId) {
        return userSigninDao.getSigninCountByUserId(userId);
    }


    @Override
    public List<SearchUserSigninRespDto> search(SearchUserSigninReqDto params,
                                                PageDto pageDto) {
        List<SearchUserSigninRespDto> signinRespDtos = Lists.newArrayList();
        // Stays empty when the query is blank and is passed to the DAO as is.
        Set<Long> userIds = Sets.newHashSet();

        // A non-blank query that matches no user ends the search here with an empty list, so the
        // DAO is never called with an empty user set for a real query.
        if (StringUtils.isNotBlank(params.getQuery())) {
            List<User> users = userDao.getByNameOrMobile(params.getQuery());
            if (CollectionUtils.isNotEmpty(users)) {
                userIds = BaseUtils.getPropertiesList(users, "id");
            } else {
                return signinRespDtos;
            }
        }

        List<UserSignin> signins = userSigninDao.getSigninByParams(params, userIds, pageDto);
        if (CollectionUtils.isNotEmpty(signins)) {
            // Distinct user ids of this page only, so one batch query loads every name the page
            // needs.
            Set<Long> finalUserIds = BaseUtils.getPropertiesList(signins, "userId");
            List<User> finalUsers = userDao.getByIds(finalUserIds);
            Map<Long, User> finalUserMap = Maps.newHashMap();
            for (User user : finalUsers) {
                finalUserMap.put(user.getId(), user);
            }
            for (UserSignin signin : signins) {
                SearchUserSigninRespDto signRespDto = SearchUserSigninRespDto.from(signin);
                User user = finalUserMap.get(signRespDto.getUserId());
                // A sign-in whose user id has no loaded user gets an empty name rather than null.
                signRespDto.setUserName(null != user ? user.getName() : "");
                signinRespDtos.add(signRespDto);
            }
            populatePics(signinRespDtos);
        }
        return signinRespDtos;
    }


    @Override
    public List<SearchUserSigninRespDto> searchByUser(Long userId, SearchUserSigninReqDto params,
                                                      PageDto pageDto) {
        List<SearchUserSigninRespDto> signinRespDtos = Lists.newArrayList();
        // Same filter as search, but with a one-element user set and no query lookup; the mapping
        // below matches search.
        List<UserSignin> signins = userSigninDao.getSigninByParams(params, Sets.newHashSet(userId), pageDto);
        if (CollectionUtils.isNotEmpty(signins)) {
            Set<Long> finalUserIds = BaseUtils.getPropertiesList(signins, "userId");
            List<User> finalUsers = userDao.getByIds(finalUserIds);
            Map<Long, User> finalUserMap = Maps.newHashMap();
            for (User user : finalUsers) {
                finalUserMap.put(user.getId(), user);
            }
            for (UserSignin signin : signins) {
                SearchUserSigninRespDto signRespDto = SearchUserSigninRespDto.from(signin);
                User user = finalUserMap.get(signRespDto.getUserId());
                signRespDto.setUserName(null != user ? user.getName() : "");
                signinRespDtos.add(signRespDto);
            }
            populatePics(signinRespDtos);
        }
        return signinRespDtos;
    }

    /**
     * 填充签到图片
     *
     * @param signinRespDtos
     */

    private void populatePics(List<SearchUserSigninRespDto> signinRespDtos) {
        // storageIds gathers the ids of every record for a single storage query, and
        // userSignin2StorageIds keeps each record's own ids, keyed by the response id.
        Set<Long> storageIds = Sets.newHashSet();
        Map<Long, Set<Long>> userSignin2StorageIds = Maps.newHashMap();
        for (SearchUserSigninRespDto signinRespDto : signinRespDtos) {
            // Records with blank storageIds get no map entry, so their pics are never set.
            if (StringUtils.isNotBlank(signinRespDto.getStorageIds())) {
                Set<Long> storageIdsOfSignin = Sets.newHashSet();
                userSignin2StorageIds.put(signinRespDto.getId(), storageIdsOfSignin);
                String[] storageIdStrArray = signinRespDto.getStorageIds().split(",");
                if (null != storageIdStrArray) {
                    for (String storageIdStr : storageIdStrArray) {
                        // Pieces that do not parse are dropped without error, since split does no
                        // trimming. For example "12,7,,x" gives ids 12 and 7, while "" and "x" are
                        // skipped.
                        try {
                            Long storageId = Long.parseLong(storageIdStr);
                            storageIds.add(storageId);
                            storageIdsOfSignin.add(storageId);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }

        // Skips the storage query when no record yielded a valid id.
        if (CollectionUtils.isNotEmpty(storageIds)) {
            List<Storage> storages = storageDao.getByIds(storageIds);
            Map<Long, String> storageid2Pic = Maps.newHashMap();
            for (Storage storage : storages) {
                // Each storage row becomes one URL built from its fid, sn and mimetype.
                storageid2Pic.put(storage.getId(), StorageUtil.constructUrl(storage.getFid(), storage.getSn(),
                        storage.getMimetype()));
            }
            for (SearchUserSigninRespDto signinRespDto : signinRespDtos) {
                Set<Long> storageIdsOfSignin = userSignin2StorageIds.get(signinRespDto.getId());
                // A record whose ids all failed to parse has an empty set here and keeps pics
                // unset.
                if (CollectionUtils.isNotEmpty(storageIdsOfSignin)) {
                    StringBuilder picBuilder = new StringBuilder();
                    // URLs follow HashSet iteration order, not the order written in storageIds.
                    for (Long storageId : storageIdsOfSignin) {
                        String pic = storageid2Pic.get(storageId);
                        // Ids with no storage row, or with a blank URL, are left out.
                        if (StringUtils.isNotBlank(pic)) {
                            // Every URL is prefixed with a comma and only the first comma is
                            // removed afterwards. For example URLs u3 and u4 give ",u3,u4", which
                            // becomes "u3,u4".
                            picBuilder.append(",");
                            picBuilder.append(pic);
                        }
                    }
                    if (picBuilder.length() > 0) {
                        picBuilder.deleteCharAt(0);
                    }
                    // This can be an empty string when none of the record's ids resolved to a URL.
                    signinRespDto.setPics(picBuilder.toString());
                }
            }
        }
    }
}
