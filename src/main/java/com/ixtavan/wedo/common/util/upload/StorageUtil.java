package com.ixtavan.wedo.common.util.upload;

import com.ixtavan.wedo.common.util.UploadProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * Download URLs of the files kept in the file storage at setting storage.url of upload.properties.
 */
public class StorageUtil {

    /**
     * The storage serves a file by its fid alone: {storage.url}/file/{fid}; sn and mimetype are not part of the URL.
     */
    public static String constructUrl(String fid, String sn, String mimetype) {
        return getStorageUrl() + "/file/" + fid;
    }

    /**
     * A full URL as the storage returned it stays as it is; a path is put under storage.url.
     */
    public static String constructUrl(String url) {
        if (StringUtils.isBlank(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return getStorageUrl() + "/" + StringUtils.removeStart(url, "/");
    }

    static String getStorageUrl() {
        return StringUtils.removeEnd(UploadProperties.getProperty("storage.url"), "/");
    }
}
