package com.ixtavan.wedo.sal.upload.service;

import com.ixtavan.wedo.sal.upload.dto.UploadResultDto;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
* @Description: 文件存储的service
*/
public interface StorageService {

    /** 
     * 文件存储
     *
     * @param file
     * @return
     */
    UploadResultDto storage(File file, Long orgId, boolean isExcle);
    
    /** 
     * 文件存储
     *
     * @param files
     * @return
     */
    List<UploadResultDto> storage(Map<String, File> files, Long orgId, boolean isExcle);
}
