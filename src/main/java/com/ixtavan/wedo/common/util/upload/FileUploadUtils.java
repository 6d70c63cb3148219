package com.ixtavan.wedo.common.util.upload;

import com.ixtavan.wedo.common.model.UploadResult;
import com.ixtavan.wedo.common.util.JacksonUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores files in the file storage: POST {storage.url}/upload?name=<file name> with the bytes as the body.
 */
public class FileUploadUtils {
    private static final Logger log = LoggerFactory.getLogger(FileUploadUtils.class);

    /**
     * Uploads file and returns its fid, sn and url; a failed request or an answer with a code other than 0 throws.
     * The storage keeps files as they are, so watermark is only logged, like operatorId.
     */
    public static UploadResult.UploadFile uploadToRemote(Long operatorId, File file, boolean watermark) throws IOException {
        String url = StorageUtil.getStorageUrl() + "/upload?name="
                + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.name());
        HttpPost post = new HttpPost(url);
        post.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
        String response;
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse resp = client.execute(post)) {
            response = EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
        }
        log.info("uploadToRemote.operatorId:{}, file:{}, watermark:{}, response:{}", operatorId, file, watermark, response);
        UploadResult result = JacksonUtil.str2Obj(response, UploadResult.class);
        if (result.getCode() != 0 || result.getData() == null) {
            throw new IOException("upload " + file.getName() + " failed, code:" + result.getCode() + ", msg:" + result.getMsg());
        }
        return result.getData();
    }
}
