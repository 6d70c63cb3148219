/*
 * Fetches WeChat media by id from a configured media URL and writes each file to a temporary .mp3.
 * Each file is stored through StorageService, and the method returns the storage ids. The
 * temporary file is removed after each upload whether it succeeds or fails.
 */
package com.ixtavan.wedo.biz.wechat.service.impl;

import com.ixtavan.wedo.biz.wechat.service.WechatMediaService;
import com.ixtavan.wedo.common.errorcode.CommonErrorCode;
import com.ixtavan.wedo.common.exception.BusinessException;
import com.ixtavan.wedo.common.util.BaseUtils;
import com.ixtavan.wedo.common.util.HttpClientUtils;
import com.ixtavan.wedo.common.util.PropertiesReader;
import com.ixtavan.wedo.sal.upload.dto.UploadResultDto;
import com.ixtavan.wedo.sal.upload.service.StorageService;
import com.beust.jcommander.internal.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WechatMediaServiceImpl implements WechatMediaService {

    private static final Logger log = LoggerFactory.getLogger(WechatMediaServiceImpl.class);

    @Resource
    private StorageService storageService;

    /**
     * 微信语音上传
     * 获取音频素材
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<Long> wechateUpload(String mediaIds, String accessToken) throws IOException {
        // Storage ids are returned in the same order as the comma-separated mediaIds. The first
        // failure stops the loop with a BusinessException, which rolls back the transaction
        // because rollbackFor covers every Exception.
        List<Long> audioIds = Lists.newArrayList();
        List<String> mediaIdList = BaseUtils.strToList(mediaIds, ",");
        for (String mediaId : mediaIdList) {
            // The URL is the configured "wechat.media.url" host with access_token and media_id
            // appended as query parameters.
            String url = getUrl(mediaId, accessToken);
            UploadResultDto dto = formupload(url, mediaId, false);
            audioIds.add(dto.getStorageId());
        }
        return audioIds;
    }

    private String getUrl(String mediaId, String accessToken) {
        return PropertiesReader.getValue("hosts", "wechat.media.url")
                + "?access_token=" + accessToken + "&media_id=" + mediaId;
    }

    /**
     * Downloads the bytes at url into a temporary file, stores that file with storage id argument
     * 1L and the given watermark flag, and returns the storage result.
     */
    private UploadResultDto formupload(String url, String mediaId, boolean watermark) throws IOException {
        File localFile = null;
        try {
            // 写入本地临时文件。
            long start = System.currentTimeMillis();
            String tmpDir = getTmpDir();
            // The random prefix keeps two downloads of the same media id from writing to the same
            // file.
            File candidate = new File(tmpDir, random() + "_" + mediaId + ".mp3");
            // The media id becomes part of the file name, so the resolved path is checked to stay
            // under the temp directory before anything is written.
            if (!isInsideDir(new File(tmpDir, ""), candidate)) {
                throw new IOException("media file path is outside the temp directory: " + mediaId);
            }
            String tmpFile = candidate.getPath();
            localFile = new File(tmpFile);
            log.debug("local file :{}", tmpFile);
            byte[] resultByte = HttpClientUtils.download(url);
            FileUtils.writeByteArrayToFile(new File(tmpFile), resultByte);
            UploadResultDto result = storageService.storage(localFile, 1L, watermark);
            long end = System.currentTimeMillis();
            log.info("UploadFileController.formupload: watermark:{},result:{}, cost:{}", watermark, result, end - start);
            return result;
        } catch (Exception e) {
            log.error("write file to tmp file catch error:", e);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "写入临时文件失败,请重试");
        } finally {
            // localFile is set before the download, so the temporary file is deleted even if the
            // download or the storage call fails.
            if (localFile != null) {
                FileUtils.deleteQuietly(localFile);
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // A trailing separator is added so that a sibling directory sharing the prefix does not
        // pass. With base "/tmp", "/tmp/a.mp3" matches but "/tmpx/a.mp3" does not.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    private String getTmpDir() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // Falls back to the "upload.defult.tmpdir" setting only when the JVM property is null or
        // empty.
        if (StringUtils.isEmpty(tmpDir)) {
            tmpDir = PropertiesReader.getValue("upload", "upload.defult.tmpdir");
        }
        return tmpDir;
    }

    private int random() {
        Random r = new Random();
        return Math.abs(r.nextInt());
    }
}
