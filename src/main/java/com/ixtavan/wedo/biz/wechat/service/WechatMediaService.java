/*
 * Turns a resources string and storage type into Long ids and may throw IOException.
 */
package com.ixtavan.wedo.biz.wechat.service;

import java.io.IOException;
import java.util.List;

public interface WechatMediaService {
    /*上传微信素材*/
    List<Long> wechateUpload(String resources,String storageType) throws IOException;
}
