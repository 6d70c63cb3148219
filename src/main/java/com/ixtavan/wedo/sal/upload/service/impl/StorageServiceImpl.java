package com.ixtavan.wedo.sal.upload.service.impl;

import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.model.UploadResult;
import com.ixtavan.wedo.common.util.upload.FileUploadUtils;
import com.ixtavan.wedo.dal.upload.dao.StorageDao;
import com.ixtavan.wedo.dal.upload.po.Storage;
import com.ixtavan.wedo.sal.upload.dto.UploadResultDto;
import com.ixtavan.wedo.sal.upload.service.StorageService;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Keeps files in the file storage and records each in the storage table; its row's id is the storage id that
 * StorageUtil.constructUrl turns back into the file's URL.
 */
@Service
public class StorageServiceImpl implements StorageService {
    private static final Logger log = LoggerFactory.getLogger(StorageServiceImpl.class);

    @Resource
    private StorageDao storageDao;

    /**
     * The one caller hands in its watermark flag as isExcle; it goes on to the storage as that. The mimetype
     * follows the file's name.
     */
    @Override
    public UploadResultDto storage(File file, Long orgId, boolean isExcle) {
        UploadResult.UploadFile uploadFile;
        try {
            uploadFile = FileUploadUtils.uploadToRemote(orgId, file, isExcle);
        } catch (IOException e) {
            log.error("store file:{} catch error:", file, e);
            throw new BusinessException(CommonErrorCode.IO_ERROR, "文件存储失败");
        }
        Storage storage = new Storage();
        storage.setFid(uploadFile.getFid());
        storage.setSn(uploadFile.getSn());
        storage.setMimetype(StringUtils.defaultString(URLConnection.guessContentTypeFromName(file.getName()),
                "application/octet-stream"));
        storageDao.save(storage);
        UploadResultDto result = new UploadResultDto();
        result.setStorageId(storage.getId());
        return result;
    }

    /**
     * The answers come in the order of the map's files.
     */
    @Override
    public List<UploadResultDto> storage(Map<String, File> files, Long orgId, boolean isExcle) {
        List<UploadResultDto> results = Lists.newArrayList();
        for (File file : files.values()) {
            results.add(storage(file, orgId, isExcle));
        }
        return results;
    }
}
